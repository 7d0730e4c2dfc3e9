public class PatternPlayer extends Actor {
    


    PatternPlayer(){
        super(0,0,(byte)0);
        effect = Game.effects[9];
        banks = Game.frameBanks;
        state = 0;
    }


    void advance(long delta) {
        if(state==0)return;
        updateAnimation(7,delta);
        if(finished()){
            state=0;
            setState(0);
        }
    }


    void start(int x,int y){
        baseX = x;
        baseY = y;
        state =1;
    }


    void renderRows(BoxPositioner s) {
        if(state==0)return;
        if (effect == null) {
            return;
        }
        Frame f = banks[bankIndex].indices[slot];
        int[] alt = f.kind;
        for (int i = 0; i < f.count; i++) {
            // packed entry: low byte = glyph index, next bytes = signed x and y offsets
            int fr = alt[i];
            int q = fr & 0xFF;
            byte hx = (byte) (fr >> 8 & 0xFF);
            byte hy = (byte) (fr >> 16 & 0xFF);
            int ox = baseX + hx;
            // When mirrored, x is reflected about baseX. For example, baseX 100, offset 5 and
            // width 8 give x 87 and then 95, while the unmirrored case gives 105 and then 113.
            if ((flags & 1) != 0) {
                ox = baseX - (hx + effect.frameData[q]);
            }
            effect.activate(
                    q, ox, baseY + hy,
                    flags, s);
            ox += effect.frameData[q];

            effect.activate(
                    q, ox, baseY + hy,
                    flags | 1, s);

        }
    }



}
