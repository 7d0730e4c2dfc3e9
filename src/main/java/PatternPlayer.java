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


    void renderRows(BoxPositioner s) {
        if(status==0)return;
        if (tiles == null) {
            return;
        }
        AnimFrame f = sequences[sequenceIndex].frames[stepIndex];
        int[] alt = f.parts;
        for (int i = 0; i < f.partCount; i++) {
            // packed entry: low byte = glyph index, next bytes = signed x and y offsets
            int fr = alt[i];
            int q = fr & 0xFF;
            byte hx = (byte) (fr >> 8 & 0xFF);
            byte hy = (byte) (fr >> 16 & 0xFF);
            int ox = posX + hx;
            // When mirrored, x is reflected about posX. For example, posX 100, offset 5 and
            // width 8 give x 87 and then 95, while the unmirrored case gives 105 and then 113.
            if ((kind & 1) != 0) {
                ox = posX - (hx + tiles.widths[q]);
            }
            tiles.drawInView(
                    q, ox, posY + hy,
                    kind, s);
            ox += tiles.widths[q];

            tiles.drawInView(
                    q, ox, posY + hy,
                    kind | 1, s);

        }
    }



}
