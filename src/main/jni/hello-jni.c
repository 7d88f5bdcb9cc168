/*
 * Folder names of the vault, read by com.renlerel.notepad.Utils. The app root is the external
 * storage root plus stringFromJNI; the others are folders inside it.
 */
#include <jni.h>

/* Suffix of the app root: a hidden folder on external storage */
JNIEXPORT jstring JNICALL
Java_com_renlerel_notepad_Utils_stringFromJNI(JNIEnv *env, jclass clazz)
{
	return (*env)->NewStringUTF(env, "/.NotepadVault");
}

JNIEXPORT jstring JNICALL
Java_com_renlerel_notepad_Utils_images(JNIEnv *env, jclass clazz)
{
	return (*env)->NewStringUTF(env, "Images");
}

JNIEXPORT jstring JNICALL
Java_com_renlerel_notepad_Utils_videos(JNIEnv *env, jclass clazz)
{
	return (*env)->NewStringUTF(env, "Videos");
}

JNIEXPORT jstring JNICALL
Java_com_renlerel_notepad_Utils_audio(JNIEnv *env, jclass clazz)
{
	return (*env)->NewStringUTF(env, "Audio");
}

JNIEXPORT jstring JNICALL
Java_com_renlerel_notepad_Utils_files(JNIEnv *env, jclass clazz)
{
	return (*env)->NewStringUTF(env, "Files");
}
