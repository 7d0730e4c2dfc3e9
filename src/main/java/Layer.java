/**
 * Holds a table of sequence and frame indices plus a delay limit, filled at construction by the
 * loader that matches the mode. Every loader first resets phase, kind, looping and paused, so
 * calling one again on an existing object also restarts that state. The profiles differ in
 * maxDelay: 600 for A, 450 for B and 120 for C.
 */
public class Layer {

    /**
     * Set only by the constructor. A later loader call does not update it, so it can stop matching
     * the profile that is loaded.
     */
    int mode;
    int maxDelay;
    int phase;
    byte kind;
    boolean looping;
    boolean paused;
    int standSequence;
    int endFrame;
    int walkSequence;
    int turnSequence;
    int aimSequence;
    int frameD;
    int frameE;
    int fireSequence;
    int downSequence;
    int takedownSequence;
    int heldSequence;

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
            // Mode 2 loads profile C. On a fresh object, endFrame, frameD and frameE therefore
            // stay zero.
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

        standSequence = 0;
        endFrame = 1;

        walkSequence = 2;
        turnSequence = 3;
        fireSequence = 6;
        aimSequence = 4;
        frameE = 7;
        frameD = 5;
        takedownSequence = 8;
        downSequence = 9;
        heldSequence = 10;
    }

    void loadProfileB() {
        phase = 0;
        kind = 0;
        looping = false;
        paused = false;

        maxDelay = 450;


        standSequence = 11;
        endFrame = 12;

        walkSequence = 13;
        turnSequence = 14;
        fireSequence = 17;
        aimSequence = 15;
        frameE = 18;
        frameD = 16;
        takedownSequence = 19;
        downSequence = 20;
        heldSequence = 21;
    }

    /**
     * This loader never sets endFrame, frameD or frameE, so they keep their prior values.
     * fireSequence equals standSequence, and heldSequence points into profile B's range.
     */
    void loadProfileC() {
        phase = 0;
        kind = 0;
        looping = false;
        paused = false;

        maxDelay = 120;

        standSequence = 22;

        walkSequence = 23;
        turnSequence = 25;
        fireSequence = 22;
        aimSequence = 24;

        takedownSequence = 26;
        downSequence = 27;

        // The value 14 is the same as profile B's turnSequence.
        heldSequence = 14;
    }
}
