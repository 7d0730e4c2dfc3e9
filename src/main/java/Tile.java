/**
 * Composite map tile: up to four tile ids drawn on top of each other, 0x0FFF for none.
 */
class Tile {
	short layer0;
	short layer1;
	short layer2;
	short layer3;
}
