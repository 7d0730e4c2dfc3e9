/**
 * One script instruction: an opcode and up to three operands.
 */
class Instruction {
	/**
	 * All four fields are signed 16-bit shorts, so values lie between -32768 and 32767.
	 */
	short opcode;
	short operandA;
	short operandB;
	short operandC;
}
