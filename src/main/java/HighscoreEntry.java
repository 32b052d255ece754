/**
 * One highscore row of name and score; toBytes writes it as text that the byte constructor parses
 * back when the name has three characters.
 */
final class HighscoreEntry {

	
	String name;
	int score;
	
	
	public HighscoreEntry( MenuScreen menu, String name, int score ) {
		this.name = name;
		this.score = score;
	}
	
	
	
	// Record format: three-character name, a comma, then the score
	public HighscoreEntry( MenuScreen menu, byte[] bytes ) {
		String str = new String( bytes, 0, bytes.length );
		name = str.substring( 0, 3 );
		score = Integer.parseInt( str.substring( 4 ) );
	}

	
	
	public final byte[] toBytes() {
		return ( name + "," + score ).getBytes();
	}
	
	
	
}
