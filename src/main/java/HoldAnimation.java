/**
 * Runs a timed state machine from advance. States 0 and 1 each play a sequence and then settle in
 * state 2. In state 2, kind 1 calls start(2), and kind 0 plays sequence 3, or calls start(3) when
 * size is 0. checkDone reports done in state 2 unless a sprite listed in indices is still busy;
 * otherwise it shows a popup and waits in state 3.
 */
public class HoldAnimation extends Animation {

	HoldAnimation( int x, int y, byte level ) {
		super( x, y, level );
		sequences = Game.animationSequences;
		tiles = Game.images[ Constants.CONST_130 ];
	}

	int kind;
	boolean enabled;
	byte level;
	long elapsed;
	byte count;

	/**
	 * Reads the fields in a fixed order, so that order must match the order the values were
	 * written in.
	 */
	void readFields() {
		kind = Game.readByte();
		enabled = Game.readBoolean();
		level = Game.readByte();
		count = Game.readByte();
	}

	boolean isBusy() {
		return false;
	}

	void advance( long delta ) {
		switch ( state ) {
			case 0: {
				advanceSequence( 1, delta );
				if ( isFinished() ) {
					state = 2;
				}
				break;
			}
			case 1: {
				advanceSequence( 0, delta );
				if ( isFinished() ) {
					state = 2;
				}
				break;
			}
			case 2: {
				switch ( kind ) {
					case 1: {
						start( 2 );
						break;
					}
					case 0: {
						if ( size == 0 ) {
							start( 3 );
							break;
						}
						advanceSequence( 3, delta );
						break;
					}
				}
				break;
			}
			case 3: {
				elapsed += delta;
				if ( elapsed >= 2500L ) {
					state = 2;
				}
				break;
			}
		}
	}

	void reset() {
		state = 2;
	}

	boolean checkDone() {
		if ( state == 2 ) {
			// elapsed is reset only on the line below. Once a state-3 wait has counted up to 2500
			// ms, the next check passes even while sprites are still pending.
			if ( !hasPending() || elapsed >= 2000L ) {
				return true;
			}
			state = 3;
			elapsed = 0L;
			// shown horizontally centred, slightly above the vertical middle of the viewport
			Game.level.showPopup( 2, 31, Game.viewport.width >> 1, Game.viewport.top + ( Game.viewport.height >> 1 ) - 15, 2000 );
		}
		return false;
	}

	boolean hasPending() {
		Level board = Game.level;
		for ( int t = 0; t < size; ++t ) {
			// row in the high 16 bits, column in the low 16 bits
			final int packed = indices[ t ];
			final Sprite sprite = board.sprites[ packed >> 16 ][ packed & 0xFFFF ];
			if ( sprite.isBusy() ) {
				return true;
			}
			if ( sprite.state == 3 ) {
				return true;
			}
		}
		return false;
	}
}
