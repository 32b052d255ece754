/*
 * Appends one wave's rocks and enemies to a LayerManager, all at y values below zero, with each
 * later spawn placed higher. Waves 1 to 5 are fixed layouts with random spacing and x. Any other
 * wave number is built from random blocks whose size grows with the wave.
 */
import java.util.Random;

import javax.microedition.lcdui.game.LayerManager;

public abstract class LevelGenerator {
	
	private static Random random = new Random();

	
	
	/**
	 * Gives x from 20 to 148: the absolute remainder 0..99 is scaled by 130/100 to 0..128, then
	 * shifted by 20; e.g. 50 gives 65 + 20 = 85.
	 */
	private static int randomX() {
		return Math.abs(random.nextInt() % 100 ) * 130 / 100 + 20;
	}

	
	
	/**
	 * Returns min up to max - 1, since abs folds the remainder into 0..max-min-1; e.g. (20, 100)
	 * gives 20..99. max equal to min divides by zero.
	 */
	private static int randomBetween( int min, int max ) {
		return Math.abs( random.nextInt() % (max - min) ) + min;
	}

	
	
	/**
	 * Zero, negative and any number above five all go to addRandomWaves.
	 */
	public static void addWave( int wave, LayerManager layers ) {
		switch( wave ) {
		case 1:
			addFirstWave( layers );
			break;
			
		case 2:
			addSecondWave( layers );
			break;
			
		case 3:
			addThirdWave( layers );
			break;
			
		case 4:
			addFourthWave( layers );
			break;
			
		case 5:
			addFifthWave( layers );
			break;
			
		default:
			addRandomWaves( wave, layers );
			break;
		}
	}

	
	
	private static void addFirstWave( LayerManager layers ) {
		int y = 0;
		for( int i = 0; i < 10; i++ ) {
			y -= randomBetween( 20, 100 );
			layers.append( new Enemy( randomX(), y, 2 ) );
		}
	}		
	
	
	private static void addSecondWave( LayerManager layers ) {
		int y = 0;
		for( int i = 0; i < 20; i++ ) {
			y -= randomBetween( 20, 100 );
			// Speeds here are 2 to 4, because randomBetween never returns max.
			layers.append( new Enemy( randomX(), y, randomBetween( 2, 5 ) ) );
		}
		layers.append( new PatrolShip( randomX(), y - 150 ) );
	}

	
	
	private static void addThirdWave( LayerManager layers ) {
		// This local Random only picks rock x, 0..148 from 0..99 scaled by 150/100; the spacing
		// still uses the shared one.
		Random random = new Random();
		int y = 0;
		for( int i = 0; i < 5; i++ ) {
			y -= randomBetween( 20, 70 );
			layers.append( new Rock( Math.abs( random.nextInt() % 100 ) * 150 / 100, y ) );
		}
		// Gaps of 200 and 250 split the rocks into groups of 5, 15 and 5.
		y -= 200;
		for( int i = 0; i < 15; i++ ) {
			y -= randomBetween( 20, 70 );
			layers.append( new Rock( Math.abs( random.nextInt() % 100 ) * 150 / 100, y ) );
		}
		y -= 250;
		for( int i = 0; i < 5; i++ ) {
			y -= randomBetween( 20, 70 );
			layers.append( new Rock( Math.abs( random.nextInt() % 100 ) * 150 / 100, y ) );
		}
	}
	
	
	
	private static void addFourthWave( LayerManager layers ) {
		int y = 0;
		addRockFormation( layers, -100 );
		y -= 200;
		for( int i = 0; i < 5; i++ ) {
			y -= randomBetween( 20, 70 );
			layers.append( new Rock( Math.abs( random.nextInt() % 100 ) * 150 / 100, y ) );
		}
		y -= 300;
		addRockFormation( layers, y );
	}
	
	
	
	private static void addFifthWave( LayerManager layers ) {
		int y = 0;
		addAlienFormation( layers, -100 );
		addRockFormation( layers, -300 );
		// The UFO sits at -800, above both formations, and the ten enemies stack further up from
		// it.
		y = -800;
		layers.append( new Ufo( randomX(), y ) );
		for( int i = 0; i < 10; i++ ) {
			y -= randomBetween( 20, 100 );
			layers.append( new Enemy( randomX(), y, 2 ) );
		}
	}
	
	
	
	private static void addRandomWaves( int wave, LayerManager layers ) {
		int y = -100;
		for( int w = 0; w < wave; w++ ) {
			// Yields 1 to 3, one block per pass: a rock formation, wave fighters, or twice wave
			// basic enemies, each block above the last. E.g. wave 6 makes six blocks.
			switch( randomBetween( 1, 4 ) ) {
			case 1:
				y -= 100;
				addRockFormation( layers, y );
				break;
			
			case 2:
				for( int i = 0; i < wave; i++ ) {
					y -= randomBetween( 40, 60 );
					layers.append( new EnemyFighter( randomX(), y ) );
				}
				break;
				
			case 3:
				for( int i = 0; i < wave * 2; i++ ) {
					y -= randomBetween( 20, 50 );
					layers.append( new Enemy( randomX(), y, 2 ) );
				}
				break;
			}
		}
		// Every third wave adds a patrol ship or a UFO 200 above the last block, with even odds,
		// since randomBetween(0, 2) gives 0 or 1.
		if( wave % 3 == 0 ) {
			if( randomBetween( 0, 2 ) == 0 ) {
				layers.append( new PatrolShip( randomX(), y - 200 ) );
			}else {
				layers.append( new Ufo( randomX(), y - 200 ) );
			}
		}
	}
	
	
	
	/**
	 * Triangle of six rocks, growing from one at y to three, rows 30 pixels apart going up.
	 */
	private static void addRockFormation( LayerManager layers, int y ) {
		layers.append( new Rock( 80, y ) );
		layers.append( new Rock( 50, y - 30 ) );
		layers.append( new Rock( 110, y - 30 ) );
		layers.append( new Rock( 20, y - 60 ) );
		layers.append( new Rock( 80, y - 60 ) );
		layers.append( new Rock( 140, y - 60 ) );
	}
	
	
	
	/**
	 * Same triangle with fighters, rows 40 pixels apart and tighter in x.
	 */
	private static void addAlienFormation( LayerManager layers, int y ) {
		layers.append( new EnemyFighter( 80, y ) );
		layers.append( new EnemyFighter( 60, y - 40 ) );
		layers.append( new EnemyFighter( 100, y - 40 ) );
		layers.append( new EnemyFighter( 40, y - 80 ) );
		layers.append( new EnemyFighter( 80, y - 80 ) );
		layers.append( new EnemyFighter( 120, y - 80 ) );
	}

	
	
}
