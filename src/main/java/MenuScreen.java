/*
 * Canvas that shows the highscore table and lets the player enter a name after a qualifying score.
 * setScore switches to name entry, where the arrow keys pick three characters from charset. OK or
 * Cancel puts the entry in the last table slot, re-sorts and goes back to the table; OK also sends
 * the score over HTTP on a separate thread. loadScores and saveScores move the first five entries
 * between the table and the record store named by saveName.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MenuScreen extends Canvas implements CommandListener {

	final static Command okCommand = new Command( "OK", Command.ITEM, 0 );
	final static Command cancelCommand = new Command( "Cancel", Command.ITEM, 0 );
	
	final static int STATE_HIGHSCORES = 1;
	final static int STATE_HIGHSCORE_SUBMISSION = 2;
	/**
	 * Static, so every MenuScreen uses the name passed to the latest constructor.
	 */
	static String saveName;
	
	int state;
	int pendingScore;
	HighscoreEntry[] entries = new HighscoreEntry[6];
	int cursor;
	/**
	 * Each element is an index into charset, not a character.
	 */
	int[] nameChars = new int[3];
	int background, titleColor, selectedColor, textColor;
	HighscoreEntry currentEntry;
	char[] charset = new char[] { '.', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
			'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2',
			'3', '4', '5', '6', '7', '8', '9', '-' };
	
	
	public MenuScreen( String saveName ) {
		MenuScreen.saveName = saveName;
		setFullScreenMode( true );
		cursor = 0;
		setCommandListener( this );
		nameChars[2] = nameChars[1] = nameChars[0] = 0;
		for( int i = 0; i < entries.length; i++ ) {
			entries[i] = new HighscoreEntry( this, "---", 0 );
		}
		state = STATE_HIGHSCORES;
		this.background = 0;
		this.titleColor = 0xffffff;
		this.selectedColor = 0xffffff;
		this.textColor = 0x888888;
	}

	
	
	public final void setScore( int score ) {
		state = STATE_HIGHSCORE_SUBMISSION;
		pendingScore = score;
	}
	
	
	
	private boolean submitScore() throws IOException {
		final String baseUrl = "http://scores.example/submithighscore.php?game=spaceshooter&name=";
		// Name characters all come from charset, so they need no URL encoding.
		String url = baseUrl + currentEntry.name + "&score=" + currentEntry.score + "";
		HttpConnection connection = null;
		DataInputStream stream = null;
		StringBuffer response = new StringBuffer();
		int ch;
		
		try {
			// Reads the reply until end of stream and returns true unless an IOException escapes.
			connection = (HttpConnection) Connector.open( url );
			stream = new DataInputStream( connection.openInputStream() );
			while( ( ch = stream.read() ) != -1 ) {
				response = response.append( ( char )ch );
			}
		}finally {
			if( connection != null ) {
				connection.close();
			}
			if( stream != null ) {
				stream.close();
			}
		}
		return true;
	}
	
	
	
	public void paint( Graphics g ) {
		final int w = getWidth();
		final int h = getHeight();

		g.setColor( background );
		g.fillRect( 0, 0, w, h );
		
		switch( state ) {
		case STATE_HIGHSCORES:
			// Rows start two line heights down so the title fits above them.
			final int lineHeight = g.getFont().getHeight() - 2;
			
			g.setColor( titleColor );
			g.drawString( "Highscore", w / 2, 5, Graphics.HCENTER | Graphics.TOP );
			
			for( int i = 0; i < entries.length - 1; i++ ) {
				if( entries[i] != null ) {
					g.drawString( entries[i].name, w / 4, 2 * lineHeight + i * lineHeight, Graphics.HCENTER | Graphics.TOP );
					g.drawString( entries[i].score + "", 3 * w / 4, 2 * lineHeight + i * lineHeight, Graphics.HCENTER | Graphics.TOP );
				}
			}
			
			g.drawString( "Menu", 2, h - 2, Graphics.LEFT | Graphics.BOTTOM );
			
			break;
			
		case STATE_HIGHSCORE_SUBMISSION:
			g.setColor( titleColor );
			g.drawString( "New Highscore", w / 2, 5, Graphics.HCENTER | Graphics.TOP );
			g.drawString( "Enter your name", w / 2, h / 3, Graphics.HCENTER | Graphics.TOP );
			g.drawString( "Submit", 2, h - 2, Graphics.LEFT | Graphics.BOTTOM );
			g.drawString( "Store", w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM );
			
			for( int i = 0; i < nameChars.length; i++ ) {
				if( i == cursor ) {
					g.setColor( selectedColor );
				}else {
					g.setColor( textColor );
				}
				
				// The three characters are spaced 10 pixels apart around w/2: offsets -10, 0 and
				// +10 for i = 0, 1, 2.
				g.drawString( charset[nameChars[i]] + "", w / 2 + ( i - 1 ) * 10, h / 2, Graphics.HCENTER | Graphics.TOP );
			}
			
			break;
		}
	}
	
	
	
	protected final void setColors( int backgroundColor, int titlecolor, int selectedcolor, int textcolor ) {
		this.background = backgroundColor;
		this.titleColor = titlecolor;
		this.selectedColor = selectedcolor;
		this.textColor = textcolor;
	}
	
	
	
	protected void keyPressed( int code ) {
		if( state == STATE_HIGHSCORE_SUBMISSION ) {
			// Soft keys are matched by raw key code first; the same code is then also mapped to a
			// game action, where FIRE acts as OK.
			if( code == GameScreen.leftSoftKey ) {
				commandAction( okCommand, null );
			}else if( code == GameScreen.rightSoftKey ) {
				commandAction( cancelCommand, null );
			}
		}else if( state == STATE_HIGHSCORES ) {
			if( code == GameScreen.leftSoftKey ) {
				commandAction( okCommand, null );
			}
		}
		
		// The arrow keys edit the cursor and nameChars in either state, but the result is only
		// visible during submission.
		final int action = getGameAction( code );
		switch( action ) {
		case Canvas.FIRE:
			commandAction( okCommand, null );
			break;
			
		case Canvas.LEFT:
			cursor -= 1;
			break;
			
		case Canvas.RIGHT:
			cursor += 1;
			break;
			
		case Canvas.UP:
			nameChars[cursor] += 1;
			break;
			
		case Canvas.DOWN:
			nameChars[cursor] -= 1;
			break;
		}
		
		// Wrap the cursor and the selected character around
		if( cursor < 0 ) {
			cursor = nameChars.length - 1;
		}
		if( cursor == nameChars.length ) {
			cursor = 0;
		}
		
		// DOWN from 0 ('.') wraps to the last charset entry, and UP past the end returns to 0.
		if( nameChars[cursor] < 0 ) {
			nameChars[cursor] = charset.length - 1;
		}
		if( nameChars[cursor] >= charset.length ) {
			nameChars[cursor] = 0;
		}
		
		repaint();

	}
	
	
	
	public void commandAction( Command c, Displayable d ) {
		if( state == STATE_HIGHSCORE_SUBMISSION ) {
			
			// Both OK and Cancel keep the typed entry locally. It overwrites slot 5, which is
			// neither shown nor saved, so sorting either moves it up or leaves it out.
			entries[entries.length - 1] = currentEntry = new HighscoreEntry( this,
					charset[nameChars[0]] + "" + charset[nameChars[1]] + "" + charset[nameChars[2]]+ "",
					pendingScore );
			sortEntries();
			state = STATE_HIGHSCORES;
			
			if( c == okCommand ) {
				// The network call runs on its own thread so the event thread isn't blocked while
				// the connection waits.
				new Thread( new Runnable() {
					public final void run() {
						try {
							submitScoreTask( MenuScreen.this );
						}catch( IOException e ) {
							
						}
					}
				} ).start();
			}
		}else if( state == STATE_HIGHSCORES ) {
			if( c == okCommand ) {
				SpaceShooterApp.showMenu();
			}
		}
	}
	
	
	
	// Sorts the entries by descending score
	private void sortEntries() {
		// Compares every ordered pair and swaps when slot i outscores slot j; e.g. 3,1,2 becomes
		// 1,3,2, then 3,1,2, then 3,2,1. Equal scores never swap.
		for( int i = 0; i < entries.length; i++ ) {
			for( int j = 0; j < entries.length; j++ ) {
				if( entries[i].score > entries[j].score ) {
					HighscoreEntry temp = entries[i];
					entries[i] = entries[j];
					entries[j] = temp;
				}
			}
		}
	}
	
	
	
	public final void loadScores() {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore( saveName, true );
			RecordEnumeration en = store.enumerateRecords( null, null, false );
			
			// Fills slots 0 to 4 in enumeration order and keeps the defaults where records run
			// out; a failure prints and skips the sort.
			for( int i = 0; i < entries.length - 1; i++ ) {
				if( en.hasNextElement() ) {
					byte[] data = en.nextRecord();
					entries[i] = new HighscoreEntry( this, data );
				}
			}
		
			sortEntries();
			
			store.closeRecordStore();
		}catch ( Exception e ) {
			System.out.println( e );
		}
	}
	
	
	
	public final void saveScores() {
		RecordStore store;
		try {
			// Deleting first leaves the store holding only the five entries written below.
			RecordStore.deleteRecordStore( saveName );
			
			store = RecordStore.openRecordStore( saveName, true );
			for( int i = 0; i < entries.length - 1; i++ ) {
				byte[] bytes = entries[i].toBytes();
				store.addRecord( bytes, 0, bytes.length );
			}
			store.closeRecordStore();
		}catch ( Exception e ) {
			System.out.println( e );
		}
	}
	
	
	
	public final boolean qualifies( int score ) {
		// Slot 4 holds the lowest shown score, and a tie does not qualify; e.g. with 200 there,
		// 201 qualifies and 200 doesn't.
		if( score > entries[entries.length - 2].score ) {
			return true;
		}
		return false;
	}
	
	
	
	static boolean submitScoreTask( MenuScreen menuScreen ) throws IOException {
		return menuScreen.submitScore();
	}
	
	
}
