/* Stand-in for the maker's native library BBAndroid (libBBAndroid.so); not the real library. */
/*
 * The stand-in servers keep songs as plain key=value text, so "converting" a downloaded song
 * copies its key=value lines (any other line is dropped, a trailing CR is cut) to the text file.
 * Build: gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux"
 *        -o target/native/libBBAndroid.so stubs/native/bbandroid.c
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int copy_song_lines(const char *src, const char *dest) {
	FILE *in = fopen(src, "rb"), *out;
	char line[8192];
	int ok = 1;
	if (!in)
		return 0;
	out = fopen(dest, "wb");
	if (!out) {
		fclose(in);
		return 0;
	}
	while (fgets(line, sizeof line, in)) {
		size_t n = strlen(line);
		int whole = n > 0 && line[n - 1] == '\n';
		while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r'))
			line[--n] = 0;
		if (!whole && !feof(in)) {	/* longer than the buffer: not a song line, skip the rest */
			int c;
			while ((c = fgetc(in)) != EOF && c != '\n')
				;
			continue;
		}
		if (n > 1 && line[0] != '=' && strchr(line, '=') && fprintf(out, "%s\n", line) < 0)
			ok = 0;
	}
	if (ferror(in))
		ok = 0;
	fclose(in);
	if (fclose(out) != 0)
		ok = 0;
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_zenmevel_bandinabox_BBLib_BBLibConvertBBSongToTextFile(JNIEnv *env, jobject self,
		jstring srcSongPath, jstring destSongPath) {
	const char *src, *dest;
	int ok;
	(void) self;
	if (!srcSongPath || !destSongPath)
		return JNI_FALSE;
	src = (*env)->GetStringUTFChars(env, srcSongPath, NULL);
	dest = (*env)->GetStringUTFChars(env, destSongPath, NULL);
	ok = src && dest && copy_song_lines(src, dest);
	if (src)
		(*env)->ReleaseStringUTFChars(env, srcSongPath, src);
	if (dest)
		(*env)->ReleaseStringUTFChars(env, destSongPath, dest);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_zenmevel_bandinabox_BBLib_BBLibInit(JNIEnv *env, jclass cls) {
	(void) env;
	(void) cls;
}

JNIEXPORT void JNICALL Java_com_zenmevel_bandinabox_BBLib_BBLibDone(JNIEnv *env, jclass cls) {
	(void) env;
	(void) cls;
}
