/*
 * Stand-in for the native game engine that GameActivity loads. It draws and plays nothing: it
 * shows each call it gets through android.util.Log, under the tag "Engine", and answers
 * nativePressBack with false, so that Back is left to the Java side.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define ENGINE(name, ...) JNIEXPORT void JNICALL \
	Java_com_brilania_pixnloverush_GameActivity_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

static void show(JNIEnv *env, const char *format, ...)
{
	char text[512];
	va_list args;
	va_start(args, format);
	vsnprintf(text, sizeof text, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, text));
}

static void showString(JNIEnv *env, const char *name, jstring value)
{
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	show(env, "%s %s", name, chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

ENGINE(nativeSetLanguage, jstring languageId) { showString(env, "nativeSetLanguage", languageId); }
ENGINE(nativeSetRootDirectory, jstring rootDirectory) { showString(env, "nativeSetRootDirectory", rootDirectory); }
ENGINE(nativeSetPlayerName, jstring playerName) { showString(env, "nativeSetPlayerName", playerName); }
ENGINE(nativeCreate) { show(env, "nativeCreate"); }
ENGINE(nativeUpdateSize) { show(env, "nativeUpdateSize"); }
ENGINE(nativeStart) { show(env, "nativeStart"); }
ENGINE(nativeRun) { show(env, "nativeRun"); }
ENGINE(nativePause) { show(env, "nativePause"); }
ENGINE(nativeResume) { show(env, "nativeResume"); }
ENGINE(nativeStop) { show(env, "nativeStop"); }
ENGINE(nativeDestroy) { show(env, "nativeDestroy"); }
ENGINE(nativePressMenu) { show(env, "nativePressMenu"); }
ENGINE(nativePressKey, jint key) { show(env, "nativePressKey %d", key); }
ENGINE(nativeReleaseKey, jint key) { show(env, "nativeReleaseKey %d", key); }
ENGINE(nativeSetWidth, jint width) { show(env, "nativeSetWidth %d", width); }
ENGINE(nativeSetHeight, jint height) { show(env, "nativeSetHeight %d", height); }
ENGINE(nativeSetKindleFireMode, jboolean on) { show(env, "nativeSetKindleFireMode %s", on ? "true" : "false"); }
ENGINE(nativeTouchScrStart, jint x, jint y) { show(env, "nativeTouchScrStart %d %d", x, y); }
ENGINE(nativeTouchScrMove, jint previousX, jint previousY, jint x, jint y)
{
	show(env, "nativeTouchScrMove %d %d %d %d", previousX, previousY, x, y);
}
ENGINE(nativeTouchScrEnd, jint x, jint y) { show(env, "nativeTouchScrEnd %d %d", x, y); }

JNIEXPORT jboolean JNICALL Java_com_brilania_pixnloverush_GameActivity_nativePressBack(JNIEnv *env, jobject self)
{
	show(env, "nativePressBack");
	return JNI_FALSE;
}
