/*
 * Stand-in for libAdpcmCodec (alranix.ufo.sdk.codec.AdpcmCodec.decode), which can't be had: 4-bit
 * IMA ADPCM decoding. Each input byte holds two samples, low nibble first, and gives two 16-bit
 * little-endian PCM samples (four output bytes). The predictor and step index carry on from one
 * call to the next, as the audio arrives as one continuous stream.
 */
#include <stdint.h>
#include <jni.h>

static const int index_table[16] = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

static const int step_table[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
    80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494,
    544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
    2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
    12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

static int predictor;
static int step_index;

static int16_t decode_nibble(int nibble) {
    int step = step_table[step_index];
    int diff = step >> 3;
    if (nibble & 4) diff += step;
    if (nibble & 2) diff += step >> 1;
    if (nibble & 1) diff += step >> 2;
    predictor += (nibble & 8) ? -diff : diff;
    if (predictor > 32767) predictor = 32767;
    if (predictor < -32768) predictor = -32768;
    step_index += index_table[nibble];
    if (step_index < 0) step_index = 0;
    if (step_index > 88) step_index = 88;
    return (int16_t) predictor;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_AdpcmCodec_decode(JNIEnv *env, jclass cls,
        jbyteArray in, jint len, jbyteArray out) {
    if (in == NULL || out == NULL || len <= 0 || (*env)->GetArrayLength(env, out) < len * 4) {
        return -1;
    }
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    for (int i = 0; i < len; i++) {
        int16_t low = decode_nibble(src[i] & 0x0f);
        int16_t high = decode_nibble((src[i] >> 4) & 0x0f);
        dst[4 * i] = (jbyte) (low & 0xff);
        dst[4 * i + 1] = (jbyte) ((low >> 8) & 0xff);
        dst[4 * i + 2] = (jbyte) (high & 0xff);
        dst[4 * i + 3] = (jbyte) ((high >> 8) & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return len * 4;
}
