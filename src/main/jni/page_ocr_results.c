/* Natives of com.quatetix.bookscanner.controller.PageOcrResultsFragment: the spell check over the
 * recognised text of a document's pages.
 *
 * The text of a page is read through common.util.OcrResults (the page's OcrResults file): its rows
 * and its regions (first and last row). It is kept here until the file changes or
 * reloadNativePage reads it again after an edit.
 * A language's dictionary is <dataDir>/dictionaries/<tesseract code>.txt, one word a line (UTF-8).
 * A word is a run of letters (an apostrophe between letters belongs to it); a word split by a
 * hyphen at the end of a row goes on at the start of the next row of its region. A word is right
 * when the dictionary has it as written, all in lower case, or capitalised. A page whose language
 * has no dictionary has no wrong words. Suggestions are the dictionary words nearest to the wrong
 * one (at most MAX_DISTANCE letters inserted, deleted, changed or swapped), in its case. */
#define _GNU_SOURCE
#include <jni.h>
#include <locale.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <wctype.h>
#include "native_log.h"

#define MAX_SUGGESTIONS 11
#define MAX_DISTANCE 2

typedef struct { jchar *c; int n; } text_t;

typedef struct {        /* a file's identity, to see when it changed */
    char *path;
    struct timespec mtime;
    off_t size;
} stamp_t;

typedef struct {
    jlong id;
    stamp_t file;
    int nrows, nregions;
    text_t *rows;
    int *first, *last;  /* rows of each region */
} page_t;

typedef struct {
    stamp_t file;
    int count;
    text_t *words;      /* sorted */
} dict_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static page_t **pages;
static int npages;
static dict_t **dicts;
static int ndicts;
static dict_t *current;   /* the dictionary of the page checked last (isInDictionary) */

static pthread_once_t locale_once = PTHREAD_ONCE_INIT;
static locale_t utf8;     /* C.UTF-8: Unicode letters and case */

static void open_locale(void)
{
    utf8 = newlocale(LC_CTYPE_MASK, "C.UTF-8", (locale_t) 0);
}

static int is_letter(jchar c)
{
    pthread_once(&locale_once, open_locale);
    if (utf8)
        return iswalpha_l(c, utf8) != 0;
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= 0x410 && c <= 0x44f);
}

static jchar lower(jchar c)
{
    pthread_once(&locale_once, open_locale);
    if (utf8)
        return (jchar) towlower_l(c, utf8);
    return (c >= 'A' && c <= 'Z') || (c >= 0x410 && c <= 0x42f) ? c + 32 : c;
}

static jchar upper(jchar c)
{
    pthread_once(&locale_once, open_locale);
    if (utf8)
        return (jchar) towupper_l(c, utf8);
    return (c >= 'a' && c <= 'z') || (c >= 0x430 && c <= 0x44f) ? c - 32 : c;
}

static int is_apostrophe(jchar c)
{
    return c == '\'' || c == 0x2019;
}

/* ---- files ---- */

/* Fills the stamp of path; 0 when there is no such file. */
static int stamp(stamp_t *s, const char *path)
{
    struct stat st;
    if (stat(path, &st) != 0 || !S_ISREG(st.st_mode))
        return 0;
    s->mtime = st.st_mtim;
    s->size = st.st_size;
    return 1;
}

static int same_file(const stamp_t *a, const char *path, const stamp_t *b)
{
    return strcmp(a->path, path) == 0 && a->size == b->size
            && a->mtime.tv_sec == b->mtime.tv_sec && a->mtime.tv_nsec == b->mtime.tv_nsec;
}

static void free_texts(text_t *t, int n)
{
    for (int i = 0; i < n; i++)
        free(t[i].c);
    free(t);
}

/* ---- pages ---- */

static void free_page(page_t *p)
{
    free(p->file.path);
    free_texts(p->rows, p->nrows);
    free(p->first);
    free(p->last);
    free(p);
}

static int list_size(JNIEnv *env, jobject list)
{
    jclass cls = (*env)->FindClass(env, "java/util/List");
    int n = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, cls, "size", "()I"));
    (*env)->DeleteLocalRef(env, cls);
    return n;
}

static jobject list_get(JNIEnv *env, jobject list, int i)
{
    jclass cls = (*env)->FindClass(env, "java/util/List");
    jobject o = (*env)->CallObjectMethod(env, list,
            (*env)->GetMethodID(env, cls, "get", "(I)Ljava/lang/Object;"), i);
    (*env)->DeleteLocalRef(env, cls);
    return o;
}

static int int_call(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    int v = (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()I"));
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

/* Reads the page's OcrResults into a new page_t (no rows when it has no results). */
static page_t *read_page(JNIEnv *env, jlong id)
{
    page_t *p = calloc(1, sizeof *p);
    p->id = id;
    jclass cls = (*env)->FindClass(env, "com/quatetix/bookscanner/common/util/OcrResults");
    jobject ocr = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->CallVoidMethod(env, ocr, (*env)->GetMethodID(env, cls, "setPageID", "(J)V"), id);
    (*env)->CallVoidMethod(env, ocr, (*env)->GetMethodID(env, cls, "setIsTitle", "(Z)V"), JNI_FALSE);
    jstring jpath = (*env)->CallObjectMethod(env, ocr,
            (*env)->GetMethodID(env, cls, "getFilePath", "()Ljava/lang/String;"));
    if (jpath != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
        p->file.path = strdup(path);
        (*env)->ReleaseStringUTFChars(env, jpath, path);
        stamp(&p->file, p->file.path);
    } else {
        p->file.path = strdup("");
    }
    jboolean loaded = jpath != NULL && (*env)->CallBooleanMethod(env, ocr,
            (*env)->GetMethodID(env, cls, "load", "(Landroid/content/Context;)Z"), NULL);
    if (loaded && !(*env)->ExceptionCheck(env)) {
        jobject text = (*env)->CallObjectMethod(env, ocr,
                (*env)->GetMethodID(env, cls, "getText", "()Ljava/util/ArrayList;"));
        p->nrows = list_size(env, text);
        p->rows = calloc(p->nrows + 1, sizeof *p->rows);
        for (int i = 0; i < p->nrows; i++) {
            jstring row = list_get(env, text, i);
            p->rows[i].n = (*env)->GetStringLength(env, row);
            p->rows[i].c = malloc((p->rows[i].n + 1) * sizeof(jchar));
            (*env)->GetStringRegion(env, row, 0, p->rows[i].n, p->rows[i].c);
            (*env)->DeleteLocalRef(env, row);
        }
        jobject regions = (*env)->CallObjectMethod(env, ocr,
                (*env)->GetMethodID(env, cls, "getRegions", "()Ljava/util/List;"));
        p->nregions = list_size(env, regions);
        p->first = calloc(p->nregions + 1, sizeof(int));
        p->last = calloc(p->nregions + 1, sizeof(int));
        for (int i = 0; i < p->nregions; i++) {
            jobject region = list_get(env, regions, i);
            p->first[i] = int_call(env, region, "getStartRow");
            p->last[i] = int_call(env, region, "getEndRow");
            (*env)->DeleteLocalRef(env, region);
        }
        (*env)->DeleteLocalRef(env, text);
        (*env)->DeleteLocalRef(env, regions);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, jpath);
    (*env)->DeleteLocalRef(env, ocr);
    (*env)->DeleteLocalRef(env, cls);
    native_log(env, NLOG_DEBUG, "spell check: page %lld has %d rows in %d regions",
            (long long) id, p->nrows, p->nregions);
    return p;
}

/* The page's text; read again when its file changed or reload is set. Called under lock. */
static page_t *get_page(JNIEnv *env, jlong id, int reload)
{
    int i;
    for (i = 0; i < npages && pages[i]->id != id; i++)
        ;
    if (i < npages && !reload) {
        stamp_t now;
        if (stamp(&now, pages[i]->file.path) && same_file(&pages[i]->file, pages[i]->file.path, &now))
            return pages[i];
    }
    page_t *p = read_page(env, id);
    if (i < npages) {
        free_page(pages[i]);
    } else {
        pages = realloc(pages, (npages + 1) * sizeof *pages);
        npages++;
    }
    pages[i] = p;
    return p;
}

/* ---- dictionaries ---- */

static int compare_text(const text_t *a, const text_t *b)
{
    int n = a->n < b->n ? a->n : b->n;
    for (int i = 0; i < n; i++)
        if (a->c[i] != b->c[i])
            return a->c[i] < b->c[i] ? -1 : 1;
    return a->n - b->n;
}

static int compare_words(const void *a, const void *b)
{
    return compare_text(a, b);
}

/* Decodes one UTF-8 line into UTF-16. */
static text_t decode(const unsigned char *s, int len)
{
    text_t t = { malloc((len * 2 + 1) * sizeof(jchar)), 0 };
    for (int i = 0; i < len;) {
        unsigned int c = s[i++];
        int more = c >= 0xf0 ? 3 : c >= 0xe0 ? 2 : c >= 0xc0 ? 1 : 0;
        if (more)
            c &= 0x3f >> more;
        while (more-- > 0 && i < len)
            c = (c << 6) | (s[i++] & 0x3f);
        if (c >= 0x10000) {
            c -= 0x10000;
            t.c[t.n++] = (jchar) (0xd800 | (c >> 10));
            t.c[t.n++] = (jchar) (0xdc00 | (c & 0x3ff));
        } else {
            t.c[t.n++] = (jchar) c;
        }
    }
    return t;
}

static dict_t *read_dict(const char *path, const stamp_t *s)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return NULL;
    dict_t *d = calloc(1, sizeof *d);
    d->file = *s;
    d->file.path = strdup(path);
    int cap = 0;
    char *line = NULL;
    size_t size = 0;
    ssize_t len;
    while ((len = getline(&line, &size, f)) >= 0) {
        while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r' || line[len - 1] == ' '
                || line[len - 1] == '\t'))
            len--;
        int start = 0;
        if (len >= 3 && memcmp(line, "\xef\xbb\xbf", 3) == 0)
            start = 3;   /* byte order mark */
        if (len <= start)
            continue;
        if (d->count == cap) {
            cap = cap ? cap * 2 : 1024;
            d->words = realloc(d->words, cap * sizeof *d->words);
        }
        d->words[d->count++] = decode((unsigned char *) line + start, len - start);
    }
    free(line);
    fclose(f);
    qsort(d->words, d->count, sizeof *d->words, compare_words);
    return d;
}

/* The dictionary of a language, NULL when there is none. Called under lock. */
static dict_t *get_dict(JNIEnv *env, const char *dataDir, const char *lang)
{
    char path[4096];
    stamp_t now;
    snprintf(path, sizeof path, "%s/dictionaries/%s.txt", dataDir, lang);
    if (!stamp(&now, path))
        return NULL;
    int i;
    for (i = 0; i < ndicts && strcmp(dicts[i]->file.path, path) != 0; i++)
        ;
    if (i < ndicts && same_file(&dicts[i]->file, path, &now))
        return dicts[i];
    dict_t *d = read_dict(path, &now);
    if (d == NULL)
        return NULL;
    native_log(env, NLOG_DEBUG, "spell check: %d words in %s", d->count, path);
    if (i < ndicts) {
        if (current == dicts[i])
            current = d;
        free(dicts[i]->file.path);
        free_texts(dicts[i]->words, dicts[i]->count);
        free(dicts[i]);
    } else {
        dicts = realloc(dicts, (ndicts + 1) * sizeof *dicts);
        ndicts++;
    }
    dicts[i] = d;
    return d;
}

static int has_word(const dict_t *d, const jchar *w, int n)
{
    text_t key = { (jchar *) w, n };
    return bsearch(&key, d->words, d->count, sizeof *d->words, compare_words) != NULL;
}

/* In the dictionary as written, in lower case, or capitalised. */
static int in_dict(const dict_t *d, const jchar *w, int n)
{
    if (d == NULL || has_word(d, w, n))
        return 1;
    jchar *v = calloc(n + 1, sizeof(jchar));
    for (int i = 0; i < n; i++)
        v[i] = lower(w[i]);
    int found = has_word(d, v, n);
    if (!found && n > 0) {
        v[0] = upper(v[0]);
        found = has_word(d, v, n);
    }
    free(v);
    return found;
}

/* Edit distance (insert, delete, change, swap of neighbours) of a and b ignoring case; more than
 * MAX_DISTANCE gives MAX_DISTANCE + 1. */
static int distance(const jchar *a, int n, const jchar *b, int m)
{
    if (abs(n - m) > MAX_DISTANCE)
        return MAX_DISTANCE + 1;
    int *d = malloc((n + 1) * (m + 1) * sizeof(int));
#define D(i, j) d[(i) * (m + 1) + (j)]
    for (int i = 0; i <= n; i++)
        D(i, 0) = i;
    for (int j = 0; j <= m; j++)
        D(0, j) = j;
    for (int i = 1; i <= n; i++) {
        int best = D(i, 0);
        for (int j = 1; j <= m; j++) {
            int cost = lower(a[i - 1]) != lower(b[j - 1]);
            int v = D(i - 1, j - 1) + cost;
            if (D(i - 1, j) + 1 < v)
                v = D(i - 1, j) + 1;
            if (D(i, j - 1) + 1 < v)
                v = D(i, j - 1) + 1;
            if (i > 1 && j > 1 && lower(a[i - 1]) == lower(b[j - 2]) && lower(a[i - 2]) == lower(b[j - 1])
                    && D(i - 2, j - 2) + 1 < v)
                v = D(i - 2, j - 2) + 1;
            D(i, j) = v;
            if (v < best)
                best = v;
        }
        if (best > MAX_DISTANCE) {
            free(d);
            return MAX_DISTANCE + 1;
        }
    }
    int result = D(n, m);
#undef D
    free(d);
    return result > MAX_DISTANCE ? MAX_DISTANCE + 1 : result;
}

/* Fills out with the nearest dictionary words, in the case of the wrong word; returns how many. */
static int suggest(JNIEnv *env, const dict_t *d, const jchar *w, int n, jobjectArray out)
{
    int capacity = (*env)->GetArrayLength(env, out);
    if (capacity > MAX_SUGGESTIONS)
        capacity = MAX_SUGGESTIONS;
    if (d == NULL || capacity <= 0)
        return 0;
    const text_t *best[MAX_SUGGESTIONS];
    int dist[MAX_SUGGESTIONS], count = 0;
    for (int i = 0; i < d->count; i++) {
        int k = distance(w, n, d->words[i].c, d->words[i].n);
        if (k > MAX_DISTANCE || (count == capacity && k >= dist[count - 1]))
            continue;
        int at = count < capacity ? count++ : count - 1;
        while (at > 0 && dist[at - 1] > k) {
            best[at] = best[at - 1];
            dist[at] = dist[at - 1];
            at--;
        }
        best[at] = &d->words[i];
        dist[at] = k;
    }
    int all_upper = n > 1, first_upper = n > 0 && upper(w[0]) == w[0] && lower(w[0]) != w[0];
    for (int i = 0; i < n && all_upper; i++)
        all_upper = upper(w[i]) == w[i];
    int filled = 0;
    for (int i = 0; i < count; i++) {
        text_t s = { malloc((best[i]->n + 1) * sizeof(jchar)), best[i]->n };
        for (int j = 0; j < s.n; j++)
            s.c[j] = all_upper || (j == 0 && first_upper) ? upper(best[i]->c[j]) : best[i]->c[j];
        int dup = 0;
        for (int j = 0; j < filled && !dup; j++) {
            jstring o = (*env)->GetObjectArrayElement(env, out, j);
            const jchar *oc = (*env)->GetStringChars(env, o, NULL);
            dup = (*env)->GetStringLength(env, o) == s.n && memcmp(oc, s.c, s.n * sizeof(jchar)) == 0;
            (*env)->ReleaseStringChars(env, o, oc);
            (*env)->DeleteLocalRef(env, o);
        }
        if (!dup) {
            jstring js = (*env)->NewString(env, s.c, s.n);
            (*env)->SetObjectArrayElement(env, out, filled++, js);
            (*env)->DeleteLocalRef(env, js);
        }
        free(s.c);
    }
    return filled;
}

/* ---- the search ---- */

typedef struct {
    int page, region, row, offset, hyphenated;
    jchar *word;
    int n;
} found_t;

/* Looks for the first wrong word (any word with review) of the row from offset on. The word may
 * go on in the next row when the row ends with a hyphen and next is the following row of the
 * region (-1: none); *carry is then the length of its end there, where the next row's check
 * begins. */
static int check_row(const page_t *p, const dict_t *d, int row, int offset, int next, int review,
        found_t *f, int *carry)
{
    *carry = 0;
    const text_t *t = &p->rows[row];
    int i = offset < 0 ? 0 : offset;
    while (i < t->n) {
        if (!is_letter(t->c[i])) {
            i++;
            continue;
        }
        int start = i;
        while (i < t->n && (is_letter(t->c[i])
                || (is_apostrophe(t->c[i]) && i + 1 < t->n && is_letter(t->c[i + 1]))))
            i++;
        int n = i - start, rest = 0;
        if (i == t->n - 1 && t->c[i] == '-' && next >= 0) {
            const text_t *u = &p->rows[next];
            while (rest < u->n && is_letter(u->c[rest]))
                rest++;
        }
        f->word = malloc((n + rest + 1) * sizeof(jchar));
        memcpy(f->word, t->c + start, n * sizeof(jchar));
        if (rest > 0)
            memcpy(f->word + n, p->rows[next].c, rest * sizeof(jchar));
        f->n = n + rest;
        if (review || !in_dict(d, f->word, f->n)) {
            f->row = row;
            f->offset = start;
            f->hyphenated = rest > 0;
            return 1;
        }
        free(f->word);
        f->word = NULL;
        *carry = rest;
    }
    return 0;
}

/* From (page, region, row, offset) on: the first wrong word, in found. */
static int find_wrong_word(JNIEnv *env, const char *dataDir, jobjectArray langs, jlongArray ids,
        int page, int region, int row, int offset, int review, found_t *found)
{
    int npages_doc = (*env)->GetArrayLength(env, ids);
    int nlangs = langs != NULL ? (*env)->GetArrayLength(env, langs) : 0;
    jlong *pageIds = (*env)->GetLongArrayElements(env, ids, NULL);
    int result = 0;
    for (int p = page < 0 ? 0 : page; p < npages_doc && !result; p++) {
        dict_t *d = NULL;
        jstring jlang = p < nlangs ? (*env)->GetObjectArrayElement(env, langs, p) : NULL;
        if (jlang != NULL) {
            const char *lang = (*env)->GetStringUTFChars(env, jlang, NULL);
            d = get_dict(env, dataDir, lang);
            (*env)->ReleaseStringUTFChars(env, jlang, lang);
            (*env)->DeleteLocalRef(env, jlang);
        }
        current = d;
        if (d == NULL && !review)
            continue;
        page_t *pg = get_page(env, pageIds[p], 0);
        /* a page without regions is one region of all its rows */
        int nregions = pg->nregions > 0 ? pg->nregions : 1;
        int first_region = p == page ? region : 0;
        for (int r = first_region < 0 ? 0 : first_region; r < nregions && !result; r++) {
            int first = pg->nregions > 0 ? pg->first[r] : 0;
            int last = pg->nregions > 0 ? pg->last[r] : pg->nrows - 1;
            if (last >= pg->nrows)
                last = pg->nrows - 1;
            int from = first;
            if (p == page && r == region && row > first)
                from = row;
            int carry = 0;
            for (int l = from < 0 ? 0 : from; l <= last && !result; l++) {
                int start = (p == page && r == region && l == row) ? offset : carry;
                if (check_row(pg, d, l, start, l < last ? l + 1 : -1, review, found, &carry)) {
                    found->page = p;
                    found->region = r;
                    result = 1;
                }
            }
        }
    }
    (*env)->ReleaseLongArrayElements(env, ids, pageIds, JNI_ABORT);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_quatetix_bookscanner_controller_PageOcrResultsFragment_FindNextWrongWord(JNIEnv *env,
        jclass clazz, jstring dataDir, jobjectArray langs, jlongArray pageIDS, jint page, jint region,
        jint row, jint offset, jintArray lineResult, jobjectArray wrongString,
        jobjectArray suggestions, jboolean reviewEveryWord)
{
    if (pageIDS == NULL)
        return JNI_FALSE;
    const char *dir = (*env)->GetStringUTFChars(env, dataDir, NULL);
    found_t f = { 0 };
    pthread_mutex_lock(&lock);
    int found = find_wrong_word(env, dir, langs, pageIDS, page, region, row, offset, reviewEveryWord, &f);
    int count = 0;
    if (found)
        count = suggest(env, current, f.word, f.n, suggestions);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, dataDir, dir);
    if (!found)
        return JNI_FALSE;
    jint info[6] = { f.page, f.region, f.row, f.offset, count, f.hyphenated };
    (*env)->SetIntArrayRegion(env, lineResult, 0, 6, info);
    jstring word = (*env)->NewString(env, f.word, f.n);
    (*env)->SetObjectArrayElement(env, wrongString, 0, word);
    free(f.word);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_quatetix_bookscanner_controller_PageOcrResultsFragment_reloadNativePage(JNIEnv *env,
        jclass clazz, jlong pageID)
{
    pthread_mutex_lock(&lock);
    get_page(env, pageID, 1);
    pthread_mutex_unlock(&lock);
}

/* The folder and the document's title name no file here: the page is read through OcrResults. */
JNIEXPORT void JNICALL
Java_com_quatetix_bookscanner_controller_PageOcrResultsFragment_reloadNativePageFull(JNIEnv *env,
        jclass clazz, jstring folderName, jstring docTitle, jlong pageID)
{
    Java_com_quatetix_bookscanner_controller_PageOcrResultsFragment_reloadNativePage(env, clazz, pageID);
}

/* In the dictionary of the page checked last; true when that page's language has none. */
JNIEXPORT jboolean JNICALL
Java_com_quatetix_bookscanner_controller_PageOcrResultsFragment_isInDictionary(JNIEnv *env,
        jclass clazz, jstring word)
{
    int n = (*env)->GetStringLength(env, word);
    const jchar *w = (*env)->GetStringChars(env, word, NULL);
    pthread_mutex_lock(&lock);
    int found = in_dict(current, w, n);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringChars(env, word, w);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_quatetix_bookscanner_controller_PageOcrResultsFragment_isLetter(JNIEnv *env, jclass clazz,
        jchar c)
{
    return is_letter(c) ? JNI_TRUE : JNI_FALSE;
}
