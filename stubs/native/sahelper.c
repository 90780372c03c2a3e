/*
 * Stand-in for the sandbox engine's native library "sahelper", which is not available: it does
 * only what NativeHook's callers need. nativeInit1 has nothing to prepare; nativeInit2 records
 * the process's pointer size in NativeHook.is64Bit and hands back the engine stand-in's hook
 * class (stubs/java/com/calderex/sandbox/engine/SandboxEngine.java).
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_calderex_sandbox_protector_NativeHook_nativeInit1(JNIEnv *env, jclass clazz,
                                                           jobject context, jstring appDir) {
}

JNIEXPORT jclass JNICALL
Java_com_calderex_sandbox_protector_NativeHook_nativeInit2(JNIEnv *env, jclass clazz,
                                                           jobject context) {
    jfieldID is64Bit = (*env)->GetStaticFieldID(env, clazz, "is64Bit", "Z");
    if (is64Bit == NULL) {
        return NULL;
    }
    (*env)->SetStaticBooleanField(env, clazz, is64Bit, sizeof(void *) == 8 ? JNI_TRUE : JNI_FALSE);
    return (*env)->FindClass(env, "com/calderex/sandbox/engine/SandboxEngine");
}
