/* Stand-in for the native MacDecode codec library: turns each frame's bytes into 16-bit PCM, decodes no real codec. */
#include <jni.h>

/*
 * Stand-in frame format: every input byte is one signed 8-bit sample. A frame of n bytes is
 * stretched (nearest sample) over the 4096 sample periods the player expects per frame, and each
 * sample becomes a 16-bit little-endian value (byte * 256), written to every channel.
 * The output buffer is always filled whole; its length is returned.
 */

static int channels = 0;

JNIEXPORT jlong JNICALL Java_com_ralnenix_mac_Macdecode_native_1Intialize(JNIEnv *env,
		jobject thiz, jint numOfChannel, jint samplerate, jint bitrate, jint macBufSize,
		jint profile, jint debug)
{
	channels = numOfChannel;
	return 0;
}

JNIEXPORT void JNICALL Java_com_ralnenix_mac_Macdecode_native_1Destroy(JNIEnv *env, jobject thiz)
{
	channels = 0;
}

JNIEXPORT jint JNICALL Java_com_ralnenix_mac_Macdecode_native_1Decode(JNIEnv *env, jobject thiz,
		jbyteArray pInputData, jbyteArray pOutputData)
{
	jsize inLen = (*env)->GetArrayLength(env, pInputData);
	jsize outLen = (*env)->GetArrayLength(env, pOutputData);
	/* The player gives a mono buffer only for one channel, a stereo one otherwise. */
	int ch = channels == 1 ? 1 : 2;
	long long frames = outLen / 2 / ch;
	jbyte *in = (*env)->GetByteArrayElements(env, pInputData, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, pOutputData, NULL);
	long long j;
	int c;

	for (j = 0; j < frames; j++) {
		int v = inLen > 0 ? in[j * inLen / frames] * 256 : 0;
		for (c = 0; c < ch; c++) {
			out[(j * ch + c) * 2] = (jbyte) (v & 0xFF);
			out[(j * ch + c) * 2 + 1] = (jbyte) ((v >> 8) & 0xFF);
		}
	}
	(*env)->ReleaseByteArrayElements(env, pInputData, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, pOutputData, out, 0);
	return outLen;
}
