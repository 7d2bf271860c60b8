/*
 * Stand-in for the port's native launcher library (libresot_launcher.so), which is not in this
 * repository. It implements Native.identify(folder) by reading <folder>/default.xbe. The two
 * reference builds below are this stand-in's own (title ID and version), not any real game's.
 */
#include <jni.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define DEMO_TITLE 0x52530001u
#define DEMO_VERSION 0x100u
#define RETAIL_TITLE 0x52530002u
#define RETAIL_VERSION 0x200u
#define REGION_PAL 0x4u

static uint32_t u32(const unsigned char *at) {
    return at[0] | (at[1] << 8) | (at[2] << 16) | ((uint32_t) at[3] << 24);
}

static jobjectArray result(JNIEnv *env, const char *kind, const char *exact,
                           const char *line, const char *note) {
    const char *values[4] = {kind, exact, line, note};
    jobjectArray array = (*env)->NewObjectArray(env, 4,
            (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < 4; i++) {
        (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, values[i]));
    }
    return array;
}

static int empty_folder(const char *folder) {
    DIR *dir = opendir(folder);
    if (dir == NULL) return 1;
    struct dirent *entry;
    int empty = 1;
    while ((entry = readdir(dir)) != NULL) {
        if (strcmp(entry->d_name, ".") != 0 && strcmp(entry->d_name, "..") != 0) empty = 0;
    }
    closedir(dir);
    return empty;
}

/* The title name is 40 UTF-16LE characters; it is written out as UTF-8 up to its first NUL. */
static void title_name(const unsigned char *at, char *out) {
    for (int i = 0; i < 40; i++) {
        unsigned c = at[2 * i] | (at[2 * i + 1] << 8);
        if (c == 0) break;
        if (c < 0x80) {
            *out++ = (char) c;
        } else if (c < 0x800) {
            *out++ = (char) (0xC0 | (c >> 6));
            *out++ = (char) (0x80 | (c & 0x3F));
        } else {
            *out++ = (char) (0xE0 | (c >> 12));
            *out++ = (char) (0x80 | ((c >> 6) & 0x3F));
            *out++ = (char) (0x80 | (c & 0x3F));
        }
    }
    *out = 0;
}

JNIEXPORT jobjectArray JNICALL
Java_com_valravo_resot_Native_identify(JNIEnv *env, jclass type, jstring jfolder) {
    const char *folder = (*env)->GetStringUTFChars(env, jfolder, NULL);
    char path[4096], note[4400];
    snprintf(path, sizeof path, "%s/default.xbe", folder);
    jobjectArray answer;
    FILE *file = fopen(path, "rb");
    if (file == NULL && access(path, F_OK) != 0) {
        if (empty_folder(folder)) {
            answer = result(env, "", "0", "", "");
        } else {
            snprintf(note, sizeof note, "default.xbe is missing in %s", folder);
            answer = result(env, "", "0", "", note);
        }
        (*env)->ReleaseStringUTFChars(env, jfolder, folder);
        return answer;
    }
    static unsigned char xbe[1 << 20];
    size_t size = 0;
    if (file != NULL) {
        size = fread(xbe, 1, sizeof xbe, file);
        fclose(file);
    }
    uint32_t certificate = 0;
    int valid = size >= 0x11C && memcmp(xbe, "XBEH", 4) == 0;
    if (valid) {
        certificate = u32(xbe + 0x118) - u32(xbe + 0x104);
        valid = certificate <= size && size - certificate >= 0xB0;
    }
    if (!valid) {
        snprintf(note, sizeof note, "Game files found but not identified in %s: "
                 "default.xbe is not an Xbox executable", folder);
        answer = result(env, "", "0", "", note);
    } else {
        const unsigned char *cert = xbe + certificate;
        uint32_t title = u32(cert + 0x08), region = u32(cert + 0xA0), version = u32(cert + 0xAC);
        int retail = title == RETAIL_TITLE;
        if (title != DEMO_TITLE && !retail) {
            char name[128];
            title_name(cert + 0x0C, name);
            snprintf(note, sizeof note, "A folder holds a default.xbe of another title (%s): %s",
                     name, folder);
            answer = result(env, "", "0", "", note);
        } else if (version == (retail ? RETAIL_VERSION : DEMO_VERSION)) {
            answer = result(env, retail ? "retail" : "demo", "1",
                            retail && region == REGION_PAL ? "PAL retail (EU)"
                            : retail ? "Retail build, exact" : "Demo build, exact", "");
        } else {
            char line[64];
            snprintf(line, sizeof line, "%s revision %x", retail ? "Retail" : "Demo", version);
            snprintf(note, sizeof note,
                     "A default.xbe here is not the build this port supports (version %x)", version);
            answer = result(env, retail ? "retail" : "demo", "0", line, note);
        }
    }
    (*env)->ReleaseStringUTFChars(env, jfolder, folder);
    return answer;
}
