public class Layer {

    int mode;
    int maxDelay;
    int phase;
    byte kind;
    boolean looping;
    boolean paused;
    int startFrame;
    int endFrame;
    int frameA;
    int frameB;
    int frameC;
    int frameD;
    int frameE;
    int frameF;
    int frameG;
    int frameH;
    int frameI;

    Layer(int mode) {
        this.mode = mode;
        // Mode 0 loads profile B and mode 1 loads A. Any other mode leaves every field at zero.
        switch (mode) {
            case 0:
                loadProfileB();
                break;
            case 1:
                loadProfileA();
                break;
            case 2:
                loadProfileC();
                break;
        }
    }

    /**
     * Each loader resets phase, kind and both flags. Profile A uses frames 0–10 and profile B uses
     * 11–21.
     */
    void loadProfileA() {
        phase = 0;
        kind = 0;
        looping = false;
        paused = false;

        maxDelay = 600;

        startFrame = 0;
        endFrame = 1;

        frameA = 2;
        frameB = 3;
        frameF = 6;
        frameC = 4;
        frameE = 7;
        frameD = 5;
        frameH = 8;
        frameG = 9;
        frameI = 10;
    }

    void loadProfileB() {
        phase = 0;
        kind = 0;
        looping = false;
        paused = false;

        maxDelay = 450;


        startFrame = 11;
        endFrame = 12;

        frameA = 13;
        frameB = 14;
        frameF = 17;
        frameC = 15;
        frameE = 18;
        frameD = 16;
        frameH = 19;
        frameG = 20;
        frameI = 21;
    }

    /**
     * This loader never sets endFrame, frameD or frameE, so they keep their prior values. frameF
     * equals startFrame, and frameI points into profile B's range.
     */
    void loadProfileC() {
        phase = 0;
        kind = 0;
        looping = false;
        paused = false;

        maxDelay = 120;

        startFrame = 22;

        frameA = 23;
        frameB = 25;
        frameF = 22;
        frameC = 24;

        frameH = 26;
        frameG = 27;

        frameI = 14;
    }
}
