public class PatternPlayer extends Actor {
    


    PatternPlayer(){
        super(0,0,(byte)0);
        tiles = Game.sprites[9];
        sequences = Game.sequencesD;
        status = 0;
    }


    void advance(long delta) {
        if(status==0)return;
        advanceSequence(7,delta);
        if(isFinished()){
            status=0;
            setStep(0);
        }
    }


    void start(int x,int y){
        posX = x;
        posY = y;
        status =1;
    }


    void renderRows(BoxPositioner view) {
        if(status==0)return;
        if (tiles == null) {
            return;
        }
        AnimFrame cell = sequences[sequenceIndex].frames[stepIndex];
        int[] parts = cell.parts;
        for (int i = 0; i < cell.partCount; i++) {
            // packed entry: low byte = glyph index, next bytes = signed x and y offsets
            int part = parts[i];
            int tile = part & 0xFF;
            byte offsetX = (byte) (part >> 8 & 0xFF);
            byte offsetY = (byte) (part >> 16 & 0xFF);
            int drawX = posX + offsetX;
            // When mirrored, x is reflected about posX. For example, posX 100, offset 5 and
            // width 8 give x 87 and then 95, while the unmirrored case gives 105 and then 113.
            if ((kind & 1) != 0) {
                drawX = posX - (offsetX + tiles.widths[tile]);
            }
            tiles.drawInView(
                    tile, drawX, posY + offsetY,
                    kind, view);
            drawX += tiles.widths[tile];

            tiles.drawInView(
                    tile, drawX, posY + offsetY,
                    kind | 1, view);

        }
    }



}
