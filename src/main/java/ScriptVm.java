/**
 * Compiles line-based script text into a fixed table of instructions and runs them cooperatively,
 * a few commands per call. initTables allocates the table and builds the keyword list,
 * loadScriptFiles appends each script and records its start in labelOffsets, and jumpToLabel
 * starts one when the VM is idle. Each execute call runs commands back to back until one reports
 * it is not done, then resumes that same command on the next call. A pc of 0 means idle, because
 * slot 0 holds the end marker written by initTables. Commands see frameDelta 0 on their first
 * frame and use it for one-time setup.
 */
public class ScriptVm {
    TileMap level;
    Player2 agent;

    /**
     * Sixteen slots written by setvar, where operand A picks the slot and operand B is the value.
     */
    int[] registers = new int[16];
    /**
     * Next free instruction slot; every loaded script is appended after the previous one, so this
     * is also the start offset of the next script.
     */
    int codeLength;
    /**
     * initTables fills all 256 slots with objects that addInstruction then overwrites, so
     * initTables must run before any script is loaded.
     */
    Instruction[] instructions = new Instruction[256];
    /**
     * Index of the running instruction; 0 means no script is running.
     */
    int pc;
    /**
     * Saved by jumpToLabel, which only runs when pc is 0, so ret and the end marker send pc back
     * to 0 and leave the VM idle.
     */
    int returnPc;
    /**
     * Start offset of the running script; restart jumps back here.
     */
    int labelPc;

    /**
     * Stays -1 until the first execute call, which then measures no elapsed time.
     */
    long lastTime;
    /**
     * 0 on a command's first frame, otherwise the milliseconds since the previous call, at least
     * 1.
     */
    long frameDelta;

    /**
     * Operands of the current instruction, copied before dispatch so the command methods can read
     * them.
     */
    int operandA;
    int operandB;
    int operandC;
    int scratch;

    /**
     * Start offset of each loaded script, indexed by label; an unset entry stays 0, and jumping to
     * it sets pc to 0 so execute returns at once.
     */
    int[] labelOffsets = new int[32];
    /**
     * -1 marks the next command as starting fresh; otherwise it holds the milliseconds spent on
     * the current command.
     */
    int commandTime;

    char[] nameBuffer;
    int keywordCount;
    /**
     * Searched in registration order by resolveValue, so the first keyword that is a prefix of a
     * token wins.
     */
    char[][] keywords = new char[128][];
    short[] keywordValues = new short[128];
    /**
     * Indexed by keyword id and holding the dispatch number used by the switch in execute.
     */
    int[] opcodeCommands = new int[128];
    int nextKeywordId;

    /**
     * Call counter for startcutscene.
     */
    int repeatCount;
    int lastLabel;
    /**
     * Agent Y captured on the first frame of agentwalkto or agentcrawlto; any later change ends
     * the walk.
     */
    int savedAgentY;

    ScriptVm() {
        nameBuffer = new char[256];
        this.lastTime = -1L;
    }

    void addKeyword(char[] name, short value) {
        // Plain values such as true, false and the flag words take no id and get no dispatch
        // entry, so they only serve as operand values.
        keywords[keywordCount] = name;
        keywordValues[keywordCount] = value;
        keywordCount++;
    }

    /**
     * Gives the word the next sequential id and maps that id to its dispatch number. ret=0,
     * restart=1, setvar=2, delay=3, suspend=4, agentwalkto=5 ... agentsettransform=49.
     * opcodeCommands has 128 slots, so ids must stay below that.
     */
    void addKeywordWithId(char[] name, short opId) {
        int id = nextKeywordId;
        keywords[keywordCount] = name;
        keywordValues[keywordCount] = (short) id;
        opcodeCommands[id] = opId;
        nextKeywordId++;
        keywordCount++;
    }

    short parseNumber(char[] chars) {
        short value = 0;
        char ch;
        for (int i = 0; (ch = chars[i]) != 0; i++) {
            // Reads digits until a NUL char, so the buffer must hold a 0 terminator; for "42" this
            // gives 0*10+4 = 4, then 4*10+2 = 42.
            value = (short) ((short) (value * 10) + (ch - 48));
        }
        return value;
    }

    short resolveValue(char[] chars) {
        // Check for digit (0-9)
        if (chars[0] >= 48 && chars[0] <= 57) {
            return parseNumber(chars);
        }

        // The token is compared with startsWith, so trailing characters in its buffer do not stop
        // a match; an unknown word falls through to 0, which as an opcode is the end marker.
        for (int i = 0; i < keywordCount; i++) {
            if (String.valueOf(chars).startsWith(String.valueOf(keywords[i]))) {
                return keywordValues[i];
            }
        }

        return 0;
    }

    void addInstruction(short opcode, short operandA, short operandB, short operandC) {
        try {
            // An instruction past slot 255 throws here; the catch prints the trace and the
            // instruction is dropped without advancing codeLength.
            Instruction instruction = instructions[codeLength];
            instruction.opcode = opcode;
            instruction.operandA = operandA;
            instruction.operandB = operandB;
            instruction.operandC = operandC;
            codeLength++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    boolean isBusy() {
        return pc != 0;
    }

    void loadScript(Tokenizer tokenizer, int index, String fileName) {
        // The new script starts at the current end of the shared table.
        labelOffsets[index] = codeLength;

        while (tokenizer.scanLine()) {
            // Read first word — if it's "$$$", stop loading
            tokenizer.readWord();
            if (String.valueOf(tokenizer.token).startsWith("$$$")) {
                break;
            }

            // Resolve the first token as an opcode
            short opcode = resolveValue(tokenizer.token);

            // Read up to 3 operands
            short arg1 = 0;
            short arg2 = 0;
            short arg3 = 0;
            int argIndex = 0;

            // Words beyond the third are read and discarded by the default branch; missing
            // operands stay 0.
            while (tokenizer.readWord()) {
                switch (argIndex) {
                    case 0 -> arg1 = resolveValue(tokenizer.token);
                    case 1 -> arg2 = resolveValue(tokenizer.token);
                    case 2 -> arg3 = resolveValue(tokenizer.token);
                    default -> {}
                }
                argIndex++;
            }

            addInstruction(opcode, arg1, arg2, arg3);
        }

        // End-of-script marker - opcode 0
        addInstruction((short) 0, (short) 0, (short) 0, (short) 0);
    }

    void initTables() {
        // Reset registers
        for (int i = 0; i < 16; i++) {
            registers[i] = 0;
        }

        // Allocate instruction memory
        for (int i = 0; i < 256; i++) {
            instructions[i] = new Instruction();
        }

        // Reset execution state
        pc = 0;
        // Slot 0 then receives the end marker, so no script ever starts at 0 and a pc of 0 can
        // mean idle.
        codeLength = 0;

        // Initialize with
        // end-of-script marker
        addInstruction((short) 0, (short) 0, (short) 0, (short) 0);

        // Register boolean literals
        nextKeywordId = 0;
        // These two words resolve to 1 and 0 as operand values and consume no ids.
        addKeyword("true".toCharArray(), (short) 1);
        addKeyword("false".toCharArray(), (short) 0);

        // Register engine opcodes 100-104
        addKeywordWithId("ret".toCharArray(), (short) 100);
        addKeywordWithId("restart".toCharArray(), (short) 101);
        addKeywordWithId("setvar".toCharArray(), (short) 102);
        addKeywordWithId("delay".toCharArray(), (short) 103);
        addKeywordWithId("suspend".toCharArray(), (short) 104);

        // Register application-specific commands
        registerCommands();
    }

    void resetPc() {
        // Forces the VM idle without running the end marker or ret.
        pc = 0;
    }

    /**
     * Resumes only when the current instruction is opcode 4, the id of "suspend". It skips past
     * that instruction and continues running, with the next command on its first frame.
     */
    void step() {
        // A suspend instruction never reports done, so execute keeps returning on it until step
        // moves pc past it.
        if (!isSuspended()) {
            return;
        }
        pc++;
        commandTime = -1;
        execute();
    }

    boolean isSuspended() {
        // Opcode 4 is the id that the suspend keyword receives in initTables.
        return instructions[pc].opcode == 4;
    }

    void bindGame() {
        // Both references are read once here, so commands that use agent or level need this to run
        // after the level is set.
        level = Game.level;
        agent = level.player;
    }

    void jumpToLabel(int label) {
        // A request made while a script is running is dropped, not queued.
        if (isBusy()) {
            return;
        }

        int offset = labelOffsets[label];
        // Rejects labels whose offset lies outside the loaded code.
        if (offset < 0 || offset >= codeLength) {
            return;
        }

        commandTime = -1;
        lastLabel = label;
        // pc is 0 here, so returnPc becomes 0.
        returnPc = pc;
        pc = offset;
        labelPc = pc;
        execute();
    }

    void execute() {
        long elapsed = 0;
        // lastTime is updated even when idle, so the first command of a new script does not see
        // the idle gap as elapsed time.
        long now = Game.currentTimeMillis();
        if (lastTime != -1) {
            elapsed = now - lastTime;
        }
        lastTime = now;
        if (pc == 0) {
            return;
        }
        if (pc < 0) return;
        if (pc >= codeLength) return;
        // Commands that finish at once, such as setvar, run back to back within one call until one
        // returns false.
        for (;;) {
            Instruction instruction = instructions[pc];
            // "ret" and "restart" resolve to ids 0 and 1, so they are caught here before the
            // opcodeCommands lookup. The end marker is opcode 0 and ends the script the same way.
            if (instruction.opcode == 0) {
                returnToCaller();
                return;
            }
            if (instruction.opcode == 1) {
                branchToLabel();
                return;
            }
            operandA = instruction.operandA;
            operandB = instruction.operandB;
            operandC = instruction.operandC;
            // opcodeCommands maps the id to its dispatch number; an id whose entry has no case
            // below leaves done false, so the script waits on that instruction.
            int command = opcodeCommands[instruction.opcode];
            boolean done;

            if (commandTime == -1) {
                // First frame of this command: reset its timers.
                commandTime = 0;
                frameDelta = 0;
                done = false;
            } else {
                // Later frames: accumulate the elapsed time.
                if (elapsed <= 0) {
                    // Clamping to at least 1 keeps frameDelta nonzero after the first frame, so
                    // the frameDelta == 0 setup checks in the commands fire only once.
                    elapsed = 1;
                }
                // commandTime is the milliseconds spent on the current command. For example, frames
                // of 16, 17 and 16 give 49.
                commandTime = (int) (commandTime + elapsed);
                frameDelta = elapsed;
                done = false;
            }
            switch (command) {
                case 100:
                    done = returnToCaller();
                    break;
                case 101:
                    done = branchToLabel();
                    break;
                case 102:
                    done = storeRegister();
                    break;
                case 103:
                    done = isHalfElapsed();
                    break;
                case 104:
                    done = neverDone();
                    break;
                case 105:
                    done = walkAgentTo();
                    break;
                case 106:
                    done = moveCameraTo();
                    break;
                case 107:
                    done = setCameraPosition();
                    break;
                case 108:
                    done = setAgentPosition();
                    break;
                case 109:
                    done = agentClimbUp();
                    break;
                case 110:
                    done = agentClimbDown();
                    break;
                case 111:
                    done = enterSniper();
                    break;
                case 112:
                    done = exitSniper();
                    break;
                case 113:
                    done = moveSniperTo();
                    break;
                case 114:
                    done = sniperShoot();
                    break;
                case 115:
                    done = callElevator();
                    break;
                case 116:
                    done = takeElevator();
                    break;
                case 117:
                    done = agentAttack();
                    break;
                case 118:
                    done = killEnemy();
                    break;
                case 119:
                    done = killReflector();
                    break;
                case 120:
                    done = chaingunFire();
                    break;
                case 121:
                    done = findStair();
                    break;
                case 122:
                    done = setAgentWeapon();
                    break;
                case 123:
                    done = pushBox();
                    break;
                case 124:
                    done = agentWaitIdle();
                    break;
                case 125:
                    done = teleport();
                    break;
                case 126:
                    done = setOutdoors();
                    break;
                case 127:
                    done = exitDoor();
                    break;
                case 128:
                    done = resetLevel();
                    break;
                case 129:
                    done = startCutscene();
                    break;
                case 130:
                    done = agentParachooteTo0();
                    break;
                case 131:
                    done = agentParachooteTo();
                    break;
                case 132:
                    done = agentExitParachoote();
                    break;
                case 133:
                    done = agentEnterState();
                    break;
                case 134:
                    done = agentPlayAnim();
                    break;
                case 135:
                    done = agentSetAnim();
                    break;
                case 136:
                    done = grassMove();
                    break;
                case 137:
                    done = agentTransition();
                    break;
                case 138:
                    done = birdFly();
                    break;
                case 139:
                    done = agentCrawlTo();
                    break;
                case 140:
                    done = setSniperAmmo();
                    break;
                case 141:
                    done = agentTryToJump();
                    break;
                case 142:
                    done = pullLever();
                    break;
                case 143:
                    done = spawnExplosion();
                    break;
                case 144:
                    done = cameraSetOffset();
                    break;
                case 145:
                    done = agentJumpNoCol();
                    break;
                case 146:
                    done = agentEndLevel();
                    break;
                case 147:
                    done = fadeToWhite();
                    break;
                case 148:
                    done = deactivateScriptTrigger();
                    break;
                case 149:
                    done = agentSetTransform();
                    break;
            }
            if (!done) {
                return;
            }
            // The next instruction then starts with frameDelta 0, even within this same call.
            commandTime = -1;

            pc++;
        }
    }

    // ret (also raw opcode 0)
    boolean returnToCaller() {
        // Together with jumpToLabel saving pc 0, this ends the script and idles the VM.
        pc = returnPc;
        return true;
    }

    // restart (also raw opcode 1)
    boolean branchToLabel() {
        pc = labelPc;
        return true;
    }

    boolean storeRegister() {
        registers[this.operandA] = this.operandB;
        return true;
    }

    boolean isHalfElapsed() {
        // delay N finishes once more than N/2 ms have passed on this command: delay 1000 ends
        // after more than 500 ms, and delay 0 ends on its second frame because the first frame
        // sees commandTime 0.
        return this.commandTime > (this.operandA >> 1);
    }

    boolean neverDone() {
        return false;
    }

    void loadScriptFiles() {
        var tokenizer = new Tokenizer();
        tokenizer.setSource("scripts.pk");
        // All scripts come from one tokenizer, and each call consumes lines up to its "$$$" line,
        // so the sections in the pack must appear in this index order.
        loadScript(tokenizer, 0, "config.script");
        loadScript(tokenizer, 1, "l0_start.script");
        loadScript(tokenizer, 2, "l1_start.script");
        loadScript(tokenizer, 3, "l2_start.script");
        loadScript(tokenizer, 4, "l3_start.script");
        loadScript(tokenizer, 5, "l4_start.script");
        loadScript(tokenizer, 6, "l5_start.script");
        loadScript(tokenizer, 7, "endgame.script");
        loadScript(tokenizer, 8, "l0_short.script");
        loadScript(tokenizer, 9, "l1_short.script");
        loadScript(tokenizer, 10, "l2_short.script");
        loadScript(tokenizer, 11, "l3_short.script");
        loadScript(tokenizer, 12, "l4_short.script");
        loadScript(tokenizer, 13, "l5_short.script");
        loadScript(tokenizer, 14, "endgame_short.script");
    }

    void registerCommands() {
        // The flag words are plain values 0 to 8; the dispatch words below take ids 5 to 49 in
        // registration order, so reordering them changes the ids.
        addKeyword("SHOWMEM".toCharArray(), (short) 0);
        addKeyword("SHOWFPS".toCharArray(), (short) 1);
        addKeyword("SHOWCOLLISION".toCharArray(), (short) 2);
        addKeyword("SHOWSPRITEPOINT".toCharArray(), (short) 3);
        addKeyword("GODMODE".toCharArray(), (short) 4);
        addKeyword("INFINITEAMMO".toCharArray(), (short) 5);
        addKeyword("NOCOLLISION".toCharArray(), (short) 6);
        addKeyword("HASMACHINEGUN".toCharArray(), (short) 7);
        addKeyword("UNLOCKALLLEVELS".toCharArray(), (short) 8);
        addKeywordWithId("agentwalkto".toCharArray(), (short) 105);
        addKeywordWithId("movecamerato".toCharArray(), (short) 106);
        addKeywordWithId("setcameraposition".toCharArray(), (short) 107);
        addKeywordWithId("agentsetposition".toCharArray(), (short) 108);
        addKeywordWithId("agentclimbup".toCharArray(), (short) 109);
        addKeywordWithId("agentclimbdown".toCharArray(), (short) 110);
        addKeywordWithId("entersniper".toCharArray(), (short) 111);
        addKeywordWithId("exitsniper".toCharArray(), (short) 112);
        addKeywordWithId("movesniperto".toCharArray(), (short) 113);
        addKeywordWithId("snipershoot".toCharArray(), (short) 114);
        addKeywordWithId("callelevator".toCharArray(), (short) 115);
        addKeywordWithId("takeelevator".toCharArray(), (short) 116);
        addKeywordWithId("agentattack".toCharArray(), (short) 117);
        addKeywordWithId("killenemy".toCharArray(), (short) 118);
        addKeywordWithId("killreflector".toCharArray(), (short) 119);
        addKeywordWithId("chaingunfire".toCharArray(), (short) 120);
        addKeywordWithId("findstair".toCharArray(), (short) 121);
        addKeywordWithId("agentsetweapon".toCharArray(), (short) 122);
        addKeywordWithId("pushbox".toCharArray(), (short) 123);
        addKeywordWithId("agentwaitidle".toCharArray(), (short) 124);
        addKeywordWithId("teleport".toCharArray(), (short) 125);
        addKeywordWithId("setoutdoors".toCharArray(), (short) 126);
        addKeywordWithId("exitdoor".toCharArray(), (short) 127);
        addKeywordWithId("resetlevel".toCharArray(), (short) 128);
        addKeywordWithId("startcutscene".toCharArray(), (short) 129);
        addKeywordWithId("agentparachoote0".toCharArray(), (short) 130);
        addKeywordWithId("agentparachooteto".toCharArray(), (short) 131);
        addKeywordWithId("agentexitparachoote".toCharArray(), (short) 132);
        addKeywordWithId("agententerstate".toCharArray(), (short) 133);
        addKeywordWithId("agentplayanim".toCharArray(), (short) 134);
        addKeywordWithId("agentsetanim".toCharArray(), (short) 135);
        addKeywordWithId("grassmove".toCharArray(), (short) 136);
        addKeywordWithId("agenttransition".toCharArray(), (short) 137);
        addKeywordWithId("birdfly".toCharArray(), (short) 138);
        addKeywordWithId("agentcrawlto".toCharArray(), (short) 139);
        addKeywordWithId("setsniperammo".toCharArray(), (short) 140);
        addKeywordWithId("agenttrytojump".toCharArray(), (short) 141);
        addKeywordWithId("pulllever".toCharArray(), (short) 142);
        addKeywordWithId("spawnexplosion".toCharArray(), (short) 143);
        addKeywordWithId("camerasetoffset".toCharArray(), (short) 144);
        addKeywordWithId("agentjumpnocol".toCharArray(), (short) 145);
        addKeywordWithId("agentendlevel".toCharArray(), (short) 146);
        addKeywordWithId("fadetowhite".toCharArray(), (short) 147);
        addKeywordWithId("deactivatescripttrigger".toCharArray(), (short) 148);
        addKeywordWithId("agentsettransform".toCharArray(), (short) 149);
    }

    // ops 105-149: agent walking, camera, elevator, sniper, level/cutscene control

    // agentwalkto: X
    boolean walkAgentTo() {
        int targetX = this.operandA;
        // On the first frame the agent faces the target (kind 0 when the target is to the right)
        // and enters state 2; the command ends on a Y change, on status 17 or 11, or on reaching
        // the target.
        if (this.frameDelta == 0) {
            this.savedAgentY = this.agent.posY;
            if (this.agent.posX < targetX) {
                this.agent.kind = 0;
            } else {
                this.agent.kind = 1;
            }
            this.agent.setState(2);
        }
        if (this.agent.posY != this.savedAgentY) {
            return true;
        }
        if (this.agent.status == 17) {
            return true;
        }
        if (this.agent.status == 11) {
            return true;
        }
        // Reaching or passing the target snaps posX onto it: from 80 walking to 120, the agent is
        // set to exactly 120 once posX is 120 or more.
        if (this.agent.kind == 0) {
            if (this.agent.posX >= targetX) {
                this.agent.posX = targetX;
                this.agent.setState(0);
                return true;
            }
        } else if (this.agent.posX <= targetX) {
            this.agent.posX = targetX;
            this.agent.setState(0);
            return true;
        }
        return false;
    }

    // agentsetposition: X, Y
    boolean setAgentPosition() {
        this.agent.posX = this.operandA;
        this.agent.posY = this.operandB;
        return true;
    }

    // movecamerato: X, Y, speed
    boolean moveCameraTo() {
        int speed = this.operandC;
        // On level 0 the speed is halved, so 6 becomes 3, while the fourth argument still gets the
        // unhalved operand.
        if (Game.levelIndex == 0) {
            speed = this.operandC >> 1;
        }
        return Game.viewport.moveToward(this.operandA, this.operandB, speed, this.operandC);
    }

    // setcameraposition: X, Y
    boolean setCameraPosition() {
        Game.viewport.setTarget(this.operandA, this.operandB);
        return true;
    }

    // agentclimbup
    boolean agentClimbUp() {
        // While the agent is in status 6 the ladder movement is driven from here; the command ends
        // once the agent is back in status 0, and it waits in any other status.
        if (this.agent.status == 6) {
            this.agent.updateLadderUp(this.frameDelta);
            return false;
        }
        return this.agent.status == 0;
    }

    // agentclimbdown
    boolean agentClimbDown() {
        if (this.agent.status == 6) {
            this.agent.updateLadderDown(this.frameDelta);
            return false;
        }
        return this.agent.status == 0;
    }

    // agentsetweapon: weapon
    boolean setAgentWeapon() {
        this.agent.weaponIndex = this.operandA;
        // Selecting a weapon also sets that weapon's ammo to 10 and flags the background for
        // redraw.
        this.agent.ammo[this.operandA] = 10;
        Game.level.needsBackgroundDraw = true;
        return true;
    }

    // entersniper
    boolean enterSniper() {
        this.agent.startSniper();
        return true;
    }

    // exitsniper
    boolean exitSniper() {
        this.agent.endSniper();
        return true;
    }

    // movesniperto: X, Y
    boolean moveSniperTo() {
        int targetX = this.operandA;
        int targetY = this.operandB;
        // Sway stays off while the aim moves 3 units per call on each axis, clamped at the target:
        // aimX 10 toward 14 goes to 13, then to 14; sway is turned back on when both axes arrive.
        Game.playerController.swayEnabled = false;
        if (Game.playerController.aimX < targetX) {
            Game.playerController.aimX = Game.playerController.aimX + 3;
            if (Game.playerController.aimX >= targetX) {
                Game.playerController.aimX = targetX;
            }
        } else if (Game.playerController.aimX > targetX) {
            Game.playerController.aimX = Game.playerController.aimX - 3;
            if (Game.playerController.aimX <= targetX) {
                Game.playerController.aimX = targetX;
            }
        }
        if (Game.playerController.aimY < targetY) {
            Game.playerController.aimY = Game.playerController.aimY + 3;
            if (Game.playerController.aimY >= targetY) {
                Game.playerController.aimY = targetY;
            }
        } else if (Game.playerController.aimY > targetY) {
            Game.playerController.aimY = Game.playerController.aimY - 3;
            if (Game.playerController.aimY <= targetY) {
                Game.playerController.aimY = targetY;
            }
        }
        if (Game.playerController.aimX == targetX) {
            if (Game.playerController.aimY == targetY) {
                Game.playerController.swayEnabled = true;
                return true;
            }
        }
        return false;
    }

    // snipershoot
    boolean sniperShoot() {
        // Waits without firing until the aim is on a walker.
        if (!Game.playerController.isAimOnWalker()) {
            return false;
        }
        this.agent.fireSniper(false);
        return true;
    }

    // callelevator: direction
    boolean callElevator() {
        // tryElevator runs every frame; status 23 ends the command only on its first frame, and
        // status 22 ends it and sets the agent's kind from operand A.
        this.agent.tryElevator();
        if (this.frameDelta == 0 && this.agent.status == 23) {
            return true;
        }
        if (this.agent.status == 22) {
            this.agent.kind = (byte) this.operandA;
            return true;
        }
        return false;
    }

    // takeelevator: direction
    boolean takeElevator() {
        if (this.frameDelta == 0) {
            // Operand 1 rides up; any other value rides down.
            if (this.operandA == 1) {
                this.agent.rideElevatorUp();
            } else {
                this.agent.rideElevatorDown();
            }
        }
        return this.agent.status == 0;
    }

    // agentattack
    boolean agentAttack() {
        // The attack is tried once; the command ends on status 0, on status 9 with animation 20,
        // or 21 when weapon 1 is selected, or on status 27.
        if (this.frameDelta == 0) {
            this.agent.tryAttack();
        }
        if (this.agent.status == 0) {
            this.agent.start(0);
            return true;
        }
        if (this.agent.status == 9) {
            if (this.agent.weaponIndex != 1) {
                this.agent.start(20);
            } else {
                this.agent.start(21);
            }
            return true;
        }
        if (this.agent.status == 27) {
            return true;
        }
        return false;
    }

    // chaingunfire
    boolean chaingunFire() {
        if (this.frameDelta == 0) {
            this.agent.setState(26);
        }
        this.agent.updateHoldingFire(this.frameDelta);
        // Fire is held for 2000 ms of command time.
        if (this.commandTime >= 2000) {
            // Lets go of the held walker (from agentattack's state 27), so heldItem must be set.
            this.agent.releaseHeldGuard();
            return true;
        }
        return false;
    }

    // killenemy: index
    boolean killEnemy() {
        // The index selects an entry of layer 1, which must be a Walker.
        Walker walker = (Walker) Game.level.layers[1][this.operandA];
        walker.hitsLeft = 0;
        walker.status = 7;
        walker.start(walker.type.downSequence);
        walker.restart();
        return true;
    }

    // killreflector
    boolean killReflector() {
        return true;
    }

    // findstair: direction
    boolean findStair() {
        if (this.frameDelta == 0) {
            // Operand A of 0 passes true to tryClimb; operand B sets the agent's kind, and the
            // command ends when the agent reaches status 6.
            this.agent.tryClimb(this.operandA == 0);
            this.agent.kind = (byte) this.operandB;
        }
        return this.agent.status == 6;
    }

    // pushbox
    boolean pushBox() {
        // Completion is whatever agent.tick reports for this frame.
        return this.agent.tick(this.frameDelta);
    }

    // agentwaitidle
    boolean agentWaitIdle() {
        return this.agent.status == 0;
    }

    // teleport: X, Y, state
    boolean teleport() {
        this.agent.posX = this.operandA;
        this.agent.posY = this.operandB;
        this.agent.setState(this.operandC);
        // The camera follows the agent at once, as with exitdoor below.
        Game.level.camera.followEntity(this.agent, true);
        return true;
    }

    // setoutdoors: flag
    boolean setOutdoors() {
        this.agent.outdoors = this.operandA == 1;
        return true;
    }

    // exitdoor: door index, direction
    boolean exitDoor() {
        this.agent.status = 25;
        // Operand A indexes layer 15; the agent is set to status 25, moved to that entry's X and
        // placed one unit above the ledge found within 200 units below it.
        WaitSequence seq = (WaitSequence) Game.level.layers[15][this.operandA];
        this.agent.destPad = seq;
        seq.status = 0;
        Ledge ledge = Game.level.findStaticLedge(seq.posX, seq.posY, seq.posY + 200, false);
        this.agent.posX = seq.posX;
        this.agent.posY = ledge.y - 1;
        this.agent.kind = (byte) this.operandB;
        Game.viewport.followEntity(this.agent, true);
        return true;
    }

    // resetlevel
    boolean resetLevel() {
        Game.level.resetLevel(true);
        return true;
    }

    // startcutscene
    boolean startCutscene() {
        if (this.frameDelta == 0) {
            // The first call sets the count to 0 and each later call adds one, so the command ends
            // on its 21st call.
            this.repeatCount = 0;
        } else {
            this.repeatCount++;
        }
        return this.repeatCount >= 20;
    }

    // agentplayanim: animation
    boolean agentPlayAnim() {
        this.agent.advanceSequence(this.operandA, this.frameDelta);
        if (this.agent.isFinished()) {
            return true;
        }
        return false;
    }

    // agentsetanim: animation
    boolean agentSetAnim() {
        this.agent.start(this.operandA);
        return true;
    }

    // agententerstate: state, direction
    boolean agentEnterState() {
        this.agent.setState(this.operandA);
        this.agent.kind = (byte) this.operandB;
        return true;
    }

    // agenttransition: state, action
    boolean agentTransition() {
        if (this.frameDelta == 0) {
            // The first frame only requests the change; later frames finish once the agent's
            // status equals operand A.
            this.agent.setStateWithAction(this.operandA, this.operandB);
            return false;
        }
        return this.agent.status == this.operandA;
    }

    // grassmove: index
    boolean grassMove() {
        // Plays sequence 13 on the indexed layer-11 actor until it finishes, then starts sequence
        // 12.
        Actor grass = (Actor) Game.level.layers[11][this.operandA];
        grass.advanceSequence(13, this.frameDelta);
        if (grass.isFinished()) {
            grass.start(12);
            return true;
        }
        return false;
    }

    // birdfly: X, Y
    boolean birdFly() {
        if (this.frameDelta == 0) {
            // The effect is started only on the first frame.
            Game.level.startEffect(this.operandA, this.operandB, 3, (byte) 0);
        }
        // Finishes when the active effect's status returns to 0.
        return Game.level.activeEffect.status == 0;
    }

    // agentparachoote0: X, Y
    boolean agentParachooteTo0() {
        int targetX = this.operandA;
        int targetY = this.operandB;
        // Each call moves toward the target; animation 31 plays until advanceAlongWall reports
        // arrival.
        if (this.agent.advanceAlongWall(targetX, targetY)) {
            return true;
        }
        this.agent.advanceSequence(31, this.frameDelta);
        return false;
    }

    // agentparachooteto: X, Y
    boolean agentParachooteTo() {
        final int targetX = this.operandA;
        final int targetY = this.operandB;
        BoxPositioner viewport = Game.viewport;
        if (this.frameDelta == 0) {
            // With posX 300 and viewport.posX 200 this gives knockX = -(300 - 40 - 200) = -60,
            // copied into hitStepX with knockStepX 0.
            this.agent.knockX = -(this.agent.posX - 40 - viewport.posX);
            this.agent.hitStepX = this.agent.knockX;
            this.agent.knockStepX = 0;
            int dy = this.agent.posY - (Game.gameAreaHeight - 18);
            this.agent.hitStepY = this.agent.knockY = -(dy - viewport.posY);
        }
        if (this.agent.advanceAlongWall(targetX, targetY)) {
            this.agent.setState(30);
            int dy = this.agent.posY - (Game.gameAreaHeight - 18);
            this.agent.knockY = -(dy - viewport.posY);
            this.agent.hitStepY = 0;
            // knockStepY takes the sign opposite to knockY, so a positive knockY steps by -1.
            if (this.agent.knockY > 0) {
                this.agent.knockStepY = -1;
            } else {
                this.agent.knockStepY = 1;
            }
            return true;
        }
        this.agent.advanceSequence(31, this.frameDelta);
        return false;
    }

    // agentexitparachoote
    boolean agentExitParachoote() {
        BoxPositioner viewport = Game.viewport;

        this.agent.advanceSequence(32, this.frameDelta);

        if (this.agent.isFinished()) {
            // Same X offset as on entry, with knockStepX of 3 against its sign and hitStepX set to
            // 0.
            this.agent.knockX = -(this.agent.posX - 40 - viewport.posX);
            this.agent.hitStepX = 0;
            if (this.agent.knockX > 0) {
                this.agent.knockStepX = -3;
            } else {
                this.agent.knockStepX = 3;
            }
            this.agent.setState(0);

            return true;
        }
        return false;
    }

    // setsniperammo: amount
    boolean setSniperAmmo() {
        // Sniper ammo lives in ammo slot 2.
        this.agent.ammo[2] = this.operandA;
        Game.level.needsBackgroundDraw = true;
        return true;
    }

    // agentcrawlto: X
    boolean agentCrawlTo() {
        int targetX = this.operandA;
        // Works like agentwalkto but in state 4 with sequence 11 played each frame, and status 17
        // does not end it.
        if (this.frameDelta == 0) {
            this.savedAgentY = this.agent.posY;
            if (this.agent.posX < targetX) {
                this.agent.kind = 0;
            } else {
                this.agent.kind = 1;
            }
            this.agent.setState(4);
        }
        this.agent.advanceSequence(11, this.frameDelta);
        if (this.agent.posY != this.savedAgentY) {
            return true;
        }
        if (this.agent.status == 11) {
            return true;
        }
        if (this.agent.kind == 0) {
            if (this.agent.posX >= targetX) {
                this.agent.posX = targetX;
                this.agent.setState(0);
                return true;
            }
        } else if (this.agent.posX <= targetX) {
            this.agent.posX = targetX;
            this.agent.setState(0);
            return true;
        }
        return false;
    }

    // agenttrytojump
    boolean agentTryToJump() {
        if (this.frameDelta == 0) {
            // The jump is tried once; the command ends when the agent returns to status 0.
            this.agent.tryLedge();
        }
        if (this.agent.status == 0) {
            return true;
        }
        return false;
    }

    // pulllever
    boolean pullLever() {
        if (this.frameDelta == 0) {
            // The lever is tried once; the command ends when the agent returns to status 0.
            this.agent.tryLever();
        }
        if (this.agent.status == 0) {
            return true;
        }
        return false;
    }

    // spawnexplosion: X, Y
    boolean spawnExplosion() {
        Game.level.startNextEffect(this.operandA, this.operandB);
        return true;
    }

    // camerasetoffset: offsetX, offsetY (both biased by 100)
    boolean cameraSetOffset() {
        // Operands are biased by 100 so scripts can give negative values: 130 gives hitStepX 30
        // and knockStepX 3, and 75 gives -25 and -2, since integer division truncates toward zero.
        this.agent.hitStepX = this.operandA - 100;
        this.agent.hitStepY = this.operandB - 100;
        this.agent.knockStepX = (this.operandA - 100) / 10;
        this.agent.knockStepY = (this.operandB - 100) / 10;
        return true;
    }

    // agentjumpnocol
    boolean agentJumpNoCol() {
        if (this.frameDelta == 0) {
            // Collision is switched off and the agent goes straight to status 3; the command ends
            // when the agent reaches status 11.
            Game.viewport.moved = true;
            this.agent.checksCollision = false;
            this.agent.takeoffY = this.agent.posY;
            this.agent.skipLandingCheck = true;
            this.agent.status = 3;
        }
        if (this.agent.status == 11) {
            return true;
        }
        return false;
    }

    // agentendlevel: advance
    boolean agentEndLevel() {
        // Any operand other than 1 returns false on every frame, so the script stays on this
        // instruction.
        if (this.operandA == 1) {
            this.agent.status = 21;
            return true;
        }
        return false;
    }

    // fadetowhite
    boolean fadeToWhite() {
        Game.level.markRedrawNeeded();
        return true;
    }

    // deactivatescripttrigger: index
    boolean deactivateScriptTrigger() {
        ((TriggerZone) Game.level.layers[7][this.operandA]).status = 2;
        // Sets the indexed layer-7 trigger to status 2.
        return true;
    }

    // agentsettransform: direction
    boolean agentSetTransform() {
        // Sets the agent's kind from operand A, the same value other commands use for facing.
        this.agent.kind = (byte) this.operandA;
        return true;
    }
}
