/**
 * Computes a SHA-1 hash of the bytes passed to update and returns the 20-byte result from digest.
 * Bytes are packed into a 16-word buffer, and every 64th byte triggers processBlock. processBlock
 * runs 80 unrolled rounds on workingVars and adds the result into hashState. digest pads the
 * message, appends its bit length, writes hashState out big-endian and then resets, so the object
 * can hash a new message.
 */
public final class Sha1Digest {
   /**
    * reset allocates a new array, so a digest already returned is not overwritten by later
    * hashing.
    */
   private byte[] digestBuffer = null;
   private boolean finished = false;
   private int[] hashState = new int[5];
   /**
    * Holds the message length in bits: updateByte adds 8 for each byte.
    */
   private long byteCount = 0L;
   /**
    * Holds one 64-byte block. Bytes are packed little-endian within each word, and swapBytes
    * reorders them before use.
    */
   private int[] wordBuffer = new int[16];
   /**
    * Position of the next byte in the block, from 0 to 63.
    */
   private int bufferIndex;
   /**
    * Holds the five working values a..e during processBlock.
    */
   public int[] workingVars = new int[5];

   public Sha1Digest() {
      this.reset();
   }

   private void reset() {
      this.hashState[0] = 1732584193;
      this.hashState[1] = -271733879;
      this.hashState[2] = -1732584194;
      this.hashState[3] = 271733878;
      this.hashState[4] = -1009589776;
      this.byteCount = 0L;
      this.digestBuffer = new byte[20];
      this.finished = false;
      this.bufferIndex = 0;
   }

   private void updateByte(byte b) {
      // Byte 0 of a word goes to bits 0-7 and byte 3 to bits 24-31; for example, bufferIndex 6
      // gives word 1 with shift 16.
      int shift = 8 * (this.bufferIndex & 3);
      this.byteCount += 8L;
      // The old byte must be cleared first, because the buffer is reused across blocks and
      // expandWord overwrites its words.
      this.wordBuffer[this.bufferIndex >> 2] &= ~(255 << shift);
      this.wordBuffer[this.bufferIndex >> 2] |= (b & 0xFF) << shift;
      this.bufferIndex++;
      // The 64th byte completes a block, which is processed before the index wraps to 0.
      if (this.bufferIndex == 64) {
         this.processBlock();
         this.bufferIndex = 0;
      }

   }

   private void updateBytes(byte[] data, int offset, int length) {
      for (int i = 0; i < length; i++) {
         this.updateByte(data[offset + i]);
      }

   }

   public final void update(byte[] data) {
      this.updateBytes(data, 0, data.length);
   }

   public final byte[] digest() {
      byte[] result = null;
      if (!this.finished) {
         this.padMessage();
         // The array is handed out before reset replaces it with a new one.
         result = this.digestBuffer;
         this.reset();
      }

      return result;
   }

   private final void padMessage() {
      byte[] lenBytes = new byte[8];

      for (int i = 0; i < 8; i++) {
         // The length is captured before padding, because the padding bytes below also pass
         // through updateByte and raise byteCount. A 3-byte message gives 24, stored big-endian in
         // the last byte.
         lenBytes[i] = (byte)(this.byteCount >>> (7 - i) * 8 & 255L);
      }

      this.updateByte((byte)-128);

      // Padding stops at 56 so the 8 length bytes end a block exactly. If the 0x80 byte left the
      // index past 56, for example at 60, the zeros run through a full block and continue to 56 in
      // the next one.
      while (this.bufferIndex != 56) {
         this.updateByte((byte)0);
      }

      // These 8 bytes fill the block, and the 64th triggers the final processBlock.
      this.update(lenBytes);

      for (int i = 0; i < 20; i++) {
         // Writes each state word big-endian: i = 0 takes bits 24-31 of word 0, and i = 3 takes
         // bits 0-7.
         this.digestBuffer[i] = (byte)(this.hashState[i >> 2] >> (3 - (i & 3)) * 8 & 255);
      }

      this.finished = true;
   }

   private static int rotateLeft(int value, int bits) {
      // Callers pass only 1, 5, 8, 24 and 30.
      return value << bits | value >>> 32 - bits;
   }

   private int swapBytes(int index) {
      // Turns the little-endian packed word big-endian and stores it back, so later expansion
      // reads big-endian words. For example, 0x44332211 becomes 0x11443322 & 0xFF00FF00 combined
      // with 0x33221144 & 0x00FF00FF, giving 0x11223344.
      this.wordBuffer[index] = rotateLeft(this.wordBuffer[index], 24) & -16711936 | rotateLeft(this.wordBuffer[index], 8) & 16711935;
      return this.wordBuffer[index];
   }

   private int expandWord(int t) {
      // Works on a circular 16-word window: modulo 16, t+13, t+8 and t+2 are t-3, t-8 and t-14.
      // The result replaces slot t & 15, which held the word from step t-16 and is no longer
      // needed.
      int word = this.wordBuffer[t + 13 & 15] ^ this.wordBuffer[t + 8 & 15] ^ this.wordBuffer[t + 2 & 15] ^ this.wordBuffer[t & 15];
      this.wordBuffer[t & 15] = rotateLeft(word, 1);
      return this.wordBuffer[t & 15];
   }

   private void roundCh(int[] v, int a, int b, int c, int d, int e, int t) {
      // Instead of moving values, callers rotate which indices act as a..e. b is rotated by 30 in
      // place, as the algorithm requires.
      v[e] += (v[d] ^ v[b] & (v[c] ^ v[d])) + this.swapBytes(t) + 1518500249 + rotateLeft(v[a], 5);
      v[b] = rotateLeft(v[b], 30);
   }

   private void roundChExpand(int[] v, int a, int b, int c, int d, int e, int t) {
      v[e] += (v[d] ^ v[b] & (v[c] ^ v[d])) + this.expandWord(t) + 1518500249 + rotateLeft(v[a], 5);
      v[b] = rotateLeft(v[b], 30);
   }

   private void roundParity(int[] v, int a, int b, int c, int d, int e, int t) {
      v[e] += (v[b] ^ v[c] ^ v[d]) + this.expandWord(t) + 1859775393 + rotateLeft(v[a], 5);
      v[b] = rotateLeft(v[b], 30);
   }

   private void roundMajority(int[] v, int a, int b, int c, int d, int e, int t) {
      // This form of majority gives the same bits as (b&c)|(b&d)|(c&d). Subtracting the constant
      // equals adding the unsigned round constant in 32-bit arithmetic.
      v[e] += (v[b] & v[c] | (v[b] | v[c]) & v[d]) + this.expandWord(t) - 1894007588 + rotateLeft(v[a], 5);
      v[b] = rotateLeft(v[b], 30);
   }

   private void roundParityLate(int[] v, int a, int b, int c, int d, int e, int t) {
      v[e] += (v[b] ^ v[c] ^ v[d]) + this.expandWord(t) - 899497514 + rotateLeft(v[a], 5);
      v[b] = rotateLeft(v[b], 30);
   }

   private void processBlock() {
      this.workingVars[0] = this.hashState[0];
      this.workingVars[1] = this.hashState[1];
      this.workingVars[2] = this.hashState[2];
      this.workingVars[3] = this.hashState[3];
      this.workingVars[4] = this.hashState[4];
      // Each call shifts the index roles by one, so the pattern repeats every five steps. Steps
      // 0-15 take the input words and steps 16-79 take expanded ones.
      this.roundCh(this.workingVars, 0, 1, 2, 3, 4, 0);
      this.roundCh(this.workingVars, 4, 0, 1, 2, 3, 1);
      this.roundCh(this.workingVars, 3, 4, 0, 1, 2, 2);
      this.roundCh(this.workingVars, 2, 3, 4, 0, 1, 3);
      this.roundCh(this.workingVars, 1, 2, 3, 4, 0, 4);
      this.roundCh(this.workingVars, 0, 1, 2, 3, 4, 5);
      this.roundCh(this.workingVars, 4, 0, 1, 2, 3, 6);
      this.roundCh(this.workingVars, 3, 4, 0, 1, 2, 7);
      this.roundCh(this.workingVars, 2, 3, 4, 0, 1, 8);
      this.roundCh(this.workingVars, 1, 2, 3, 4, 0, 9);
      this.roundCh(this.workingVars, 0, 1, 2, 3, 4, 10);
      this.roundCh(this.workingVars, 4, 0, 1, 2, 3, 11);
      this.roundCh(this.workingVars, 3, 4, 0, 1, 2, 12);
      this.roundCh(this.workingVars, 2, 3, 4, 0, 1, 13);
      this.roundCh(this.workingVars, 1, 2, 3, 4, 0, 14);
      this.roundCh(this.workingVars, 0, 1, 2, 3, 4, 15);
      this.roundChExpand(this.workingVars, 4, 0, 1, 2, 3, 16);
      this.roundChExpand(this.workingVars, 3, 4, 0, 1, 2, 17);
      this.roundChExpand(this.workingVars, 2, 3, 4, 0, 1, 18);
      this.roundChExpand(this.workingVars, 1, 2, 3, 4, 0, 19);
      this.roundParity(this.workingVars, 0, 1, 2, 3, 4, 20);
      this.roundParity(this.workingVars, 4, 0, 1, 2, 3, 21);
      this.roundParity(this.workingVars, 3, 4, 0, 1, 2, 22);
      this.roundParity(this.workingVars, 2, 3, 4, 0, 1, 23);
      this.roundParity(this.workingVars, 1, 2, 3, 4, 0, 24);
      this.roundParity(this.workingVars, 0, 1, 2, 3, 4, 25);
      this.roundParity(this.workingVars, 4, 0, 1, 2, 3, 26);
      this.roundParity(this.workingVars, 3, 4, 0, 1, 2, 27);
      this.roundParity(this.workingVars, 2, 3, 4, 0, 1, 28);
      this.roundParity(this.workingVars, 1, 2, 3, 4, 0, 29);
      this.roundParity(this.workingVars, 0, 1, 2, 3, 4, 30);
      this.roundParity(this.workingVars, 4, 0, 1, 2, 3, 31);
      this.roundParity(this.workingVars, 3, 4, 0, 1, 2, 32);
      this.roundParity(this.workingVars, 2, 3, 4, 0, 1, 33);
      this.roundParity(this.workingVars, 1, 2, 3, 4, 0, 34);
      this.roundParity(this.workingVars, 0, 1, 2, 3, 4, 35);
      this.roundParity(this.workingVars, 4, 0, 1, 2, 3, 36);
      this.roundParity(this.workingVars, 3, 4, 0, 1, 2, 37);
      this.roundParity(this.workingVars, 2, 3, 4, 0, 1, 38);
      this.roundParity(this.workingVars, 1, 2, 3, 4, 0, 39);
      this.roundMajority(this.workingVars, 0, 1, 2, 3, 4, 40);
      this.roundMajority(this.workingVars, 4, 0, 1, 2, 3, 41);
      this.roundMajority(this.workingVars, 3, 4, 0, 1, 2, 42);
      this.roundMajority(this.workingVars, 2, 3, 4, 0, 1, 43);
      this.roundMajority(this.workingVars, 1, 2, 3, 4, 0, 44);
      this.roundMajority(this.workingVars, 0, 1, 2, 3, 4, 45);
      this.roundMajority(this.workingVars, 4, 0, 1, 2, 3, 46);
      this.roundMajority(this.workingVars, 3, 4, 0, 1, 2, 47);
      this.roundMajority(this.workingVars, 2, 3, 4, 0, 1, 48);
      this.roundMajority(this.workingVars, 1, 2, 3, 4, 0, 49);
      this.roundMajority(this.workingVars, 0, 1, 2, 3, 4, 50);
      this.roundMajority(this.workingVars, 4, 0, 1, 2, 3, 51);
      this.roundMajority(this.workingVars, 3, 4, 0, 1, 2, 52);
      this.roundMajority(this.workingVars, 2, 3, 4, 0, 1, 53);
      this.roundMajority(this.workingVars, 1, 2, 3, 4, 0, 54);
      this.roundMajority(this.workingVars, 0, 1, 2, 3, 4, 55);
      this.roundMajority(this.workingVars, 4, 0, 1, 2, 3, 56);
      this.roundMajority(this.workingVars, 3, 4, 0, 1, 2, 57);
      this.roundMajority(this.workingVars, 2, 3, 4, 0, 1, 58);
      this.roundMajority(this.workingVars, 1, 2, 3, 4, 0, 59);
      this.roundParityLate(this.workingVars, 0, 1, 2, 3, 4, 60);
      this.roundParityLate(this.workingVars, 4, 0, 1, 2, 3, 61);
      this.roundParityLate(this.workingVars, 3, 4, 0, 1, 2, 62);
      this.roundParityLate(this.workingVars, 2, 3, 4, 0, 1, 63);
      this.roundParityLate(this.workingVars, 1, 2, 3, 4, 0, 64);
      this.roundParityLate(this.workingVars, 0, 1, 2, 3, 4, 65);
      this.roundParityLate(this.workingVars, 4, 0, 1, 2, 3, 66);
      this.roundParityLate(this.workingVars, 3, 4, 0, 1, 2, 67);
      this.roundParityLate(this.workingVars, 2, 3, 4, 0, 1, 68);
      this.roundParityLate(this.workingVars, 1, 2, 3, 4, 0, 69);
      this.roundParityLate(this.workingVars, 0, 1, 2, 3, 4, 70);
      this.roundParityLate(this.workingVars, 4, 0, 1, 2, 3, 71);
      this.roundParityLate(this.workingVars, 3, 4, 0, 1, 2, 72);
      this.roundParityLate(this.workingVars, 2, 3, 4, 0, 1, 73);
      this.roundParityLate(this.workingVars, 1, 2, 3, 4, 0, 74);
      this.roundParityLate(this.workingVars, 0, 1, 2, 3, 4, 75);
      this.roundParityLate(this.workingVars, 4, 0, 1, 2, 3, 76);
      this.roundParityLate(this.workingVars, 3, 4, 0, 1, 2, 77);
      this.roundParityLate(this.workingVars, 2, 3, 4, 0, 1, 78);
      this.roundParityLate(this.workingVars, 1, 2, 3, 4, 0, 79);
      // Int overflow wraps here, giving the addition modulo 2^32 that SHA-1 requires.
      this.hashState[0] += this.workingVars[0];
      this.hashState[1] += this.workingVars[1];
      this.hashState[2] += this.workingVars[2];
      this.hashState[3] += this.workingVars[3];
      this.hashState[4] += this.workingVars[4];
   }
}
