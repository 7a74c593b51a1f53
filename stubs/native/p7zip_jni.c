/* Stand-in for the native library p7zip-jni that com.seldarex.unarchiver.P7Zip loads:
 * lists and extracts archives through libarchive, calling back into P7Zip and ProgressDialog2.
 * 7z archives with encrypted entries (libarchive has no 7z AES) go to commons-compress through JNI. */
#define _GNU_SOURCE
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <errno.h>
#include <fcntl.h>
#include <locale.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define STOP 2  /* walk stopped: cancelled by the user or password refused */
#define SKIP 4
enum { OW_ASK, OW_ALL, OW_SKIP, OW_RENAME };

typedef struct {
	JNIEnv *env;
	jobject cb, pd;      /* cb answers getPassword() (P7Zip or ProgressDialog2); pd is the ProgressDialog2 */
	jclass str; jmethodID strInit, getBytes, add; jstring utf8;
	char *pw; int fresh, refused;
	const char *dest; int ow, nnames, nerr; char **names; jobject errs; long long total;
	jmethodID status, exists;
	jobject list; jclass fi; jmethodID fiInit; long long size; int files, dirs; char type[64];
	jmethodID zNext, zRead, eName, eDir, eSize; jbyteArray zbuf; /* commons-compress SevenZFile */
} ctx_t;

typedef int (*entry_fn)(ctx_t *, struct archive *, struct archive_entry *);

static locale_t utf8loc;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	utf8loc = newlocale(LC_CTYPE_MASK, "C.UTF-8", (locale_t)0);
	return JNI_VERSION_1_6;
}

#define ENTER locale_t oldloc = utf8loc ? uselocale(utf8loc) : (locale_t)0
#define LEAVE if (utf8loc) uselocale(oldloc)
#define EXC(env) ((*(env))->ExceptionCheck(env))

static void init(ctx_t *c, JNIEnv *env, jobject cb) {
	jclass al = (*env)->FindClass(env, "java/util/ArrayList");
	memset(c, 0, sizeof *c);
	c->env = env;
	c->cb = cb;
	c->str = (*env)->FindClass(env, "java/lang/String");
	c->strInit = (*env)->GetMethodID(env, c->str, "<init>", "([BLjava/lang/String;)V");
	c->getBytes = (*env)->GetMethodID(env, c->str, "getBytes", "(Ljava/lang/String;)[B");
	c->add = (*env)->GetMethodID(env, al, "add", "(Ljava/lang/Object;)Z");
	c->utf8 = (*env)->NewStringUTF(env, "UTF-8");
	(*env)->DeleteLocalRef(env, al);
}

static jobject newlist(JNIEnv *env) {
	jclass al = (*env)->FindClass(env, "java/util/ArrayList");
	jobject l = (*env)->NewObject(env, al, (*env)->GetMethodID(env, al, "<init>", "()V"));
	(*env)->DeleteLocalRef(env, al);
	return l;
}

static jstring jstr(ctx_t *c, const char *s) {
	JNIEnv *env = c->env;
	jsize n = strlen(s);
	jbyteArray b = (*env)->NewByteArray(env, n);
	jstring r = NULL;
	if (b) {
		(*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)s);
		r = (*env)->NewObject(env, c->str, c->strInit, b, c->utf8);
		(*env)->DeleteLocalRef(env, b);
	}
	return r;
}

static char *cstr(ctx_t *c, jstring s) {
	JNIEnv *env = c->env;
	jbyteArray b;
	char *r = NULL;
	if (!s || !(b = (*env)->CallObjectMethod(env, s, c->getBytes, c->utf8)) || EXC(env))
		return NULL;
	jsize n = (*env)->GetArrayLength(env, b);
	if ((r = malloc(n + 1))) {
		(*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)r);
		r[n] = 0;
	}
	(*env)->DeleteLocalRef(env, b);
	return r;
}

static void callv(ctx_t *c, jobject o, const char *m, const char *sig, jobject arg) {
	JNIEnv *env = c->env;
	jclass k;
	jmethodID id;
	if (EXC(env))
		return;
	k = (*env)->GetObjectClass(env, o);
	if ((id = (*env)->GetMethodID(env, k, m, sig)))
		(*env)->CallVoidMethod(env, o, id, arg);
	(*env)->DeleteLocalRef(env, k);
}

/* Asks c->cb for a password; NULL (and no more asking) when it gives none. */
static const char *ask(ctx_t *c) {
	JNIEnv *env = c->env;
	jstring s = NULL;
	free(c->pw);
	c->pw = NULL;
	if (!c->cb || c->refused || EXC(env))
		return NULL;
	jclass k = (*env)->GetObjectClass(env, c->cb);
	jmethodID m = (*env)->GetMethodID(env, k, "getPassword", "()Ljava/lang/String;");
	(*env)->DeleteLocalRef(env, k);
	if (m && (s = (*env)->CallObjectMethod(env, c->cb, m)) && !EXC(env))
		c->pw = cstr(c, s);
	if (s)
		(*env)->DeleteLocalRef(env, s);
	if (!c->pw)
		c->refused = 1;
	return c->pw;
}

/* libarchive asks again after a wrong password, so only the first answer may be a stored one. */
static const char *pass_cb(struct archive *a, void *d) {
	ctx_t *c = d;
	if (c->fresh) {
		c->fresh = 0;
		return c->pw;
	}
	return ask(c);
}

static const char *ename(struct archive_entry *e) {
	const char *n = archive_entry_pathname_utf8(e);
	if (!n)
		n = archive_entry_pathname(e);
	return n ? n : "";
}

/* Entry name without leading "/" or "./" and without trailing "/". */
static char *clean(const char *s) {
	size_t n;
	while (*s == '/' || (s[0] == '.' && s[1] == '/'))
		s += *s == '/' ? 1 : 2;
	for (n = strlen(s); n && s[n - 1] == '/'; n--)
		;
	return strndup(s, n);
}

/* Opens the archive and hands each entry to fn until fn or libarchive stops; when the headers are
 * encrypted it asks for a password once and starts again. Returns ARCHIVE_EOF when all was read. */
static int walk(ctx_t *c, const char *path, entry_fn fn, char *err, size_t errlen) {
	for (;;) {
		struct archive *a = archive_read_new();
		struct archive_entry *e;
		int r, n = 0, enc, opened;
		if (!a) {
			snprintf(err, errlen, "%s", strerror(ENOMEM));
			return ARCHIVE_FATAL;
		}
		archive_read_support_filter_all(a);
		archive_read_support_format_all(a);
		archive_read_set_passphrase_callback(a, c, pass_cb);
		if ((opened = (r = archive_read_open_filename(a, path, 65536)) == ARCHIVE_OK))
			while (((r = archive_read_next_header(a, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN) && (r = fn(c, a, e)) == ARCHIVE_OK)
				n++;
		/* Only an opened archive has a format to ask about encryption. */
		enc = opened && r < ARCHIVE_WARN && n == 0 && archive_read_has_encrypted_entries(a) > 0;
		if (r < ARCHIVE_WARN)
			snprintf(err, errlen, "%s", archive_error_string(a) ? archive_error_string(a) : "cannot read archive");
		archive_read_free(a);
		if (!enc || !c->cb || c->pw)
			return r;
		if (!ask(c))
			return STOP;
		c->fresh = 1;
	}
}

static int add(ctx_t *c, const char *raw, int dir, jlong size, jint mtime, const char *type) {
	JNIEnv *env = c->env;
	char *name = clean(raw);
	jstring s;
	jobject fi;
	if (!name)
		return ARCHIVE_FATAL;
	if (*name && (s = jstr(c, name))) {
		if ((fi = (*env)->NewObject(env, c->fi, c->fiInit, s, mtime, (jboolean)dir, size))) {
			(*env)->CallBooleanMethod(env, c->list, c->add, fi);
			(*env)->DeleteLocalRef(env, fi);
		}
		(*env)->DeleteLocalRef(env, s);
		if (dir)
			c->dirs++;
		else
			c->files++, c->size += size;
		snprintf(c->type, sizeof c->type, "%s", type);
	}
	free(name);
	return EXC(env) ? STOP : ARCHIVE_OK;
}

static int list_fn(ctx_t *c, struct archive *a, struct archive_entry *e) {
	return add(c, ename(e), archive_entry_filetype(e) == AE_IFDIR,
			archive_entry_size_is_set(e) ? archive_entry_size(e) : 0, (jint)archive_entry_mtime(e), archive_format_name(a));
}

static void mkparents(char *p) {
	for (char *s = p + 1; *s; s++)
		if (*s == '/') {
			*s = 0;
			mkdir(p, 0777);
			*s = '/';
		}
}

static int unsafe(const char *n) {
	for (const char *p = n; (p = strstr(p, "..")); p += 2)
		if ((p == n || p[-1] == '/') && (p[2] == 0 || p[2] == '/'))
			return 1;
	return 0;
}

/* A requested name picks that entry and, for a folder, everything under it. */
static int match(ctx_t *c, const char *name) {
	if (!c->names)
		return 1;
	for (int i = 0; i < c->nnames; i++) {
		size_t k = c->names[i] ? strlen(c->names[i]) : 0;
		if (c->names[i] && !strncmp(name, c->names[i], k) && (name[k] == 0 || name[k] == '/'))
			return 1;
	}
	return 0;
}

static void error(ctx_t *c, const char *name, const char *msg) {
	JNIEnv *env = c->env;
	char *s;
	jstring j;
	if (!c->errs) {
		fprintf(stderr, "p7zip-jni: %s: %s\n", name, msg);
		return;
	}
	if (EXC(env) || asprintf(&s, "%s: %s", name, msg) < 0)
		return;
	if ((j = jstr(c, s))) {
		c->nerr++;
		(*env)->CallBooleanMethod(env, c->errs, c->add, j);
		(*env)->DeleteLocalRef(env, j);
	}
	free(s);
}

/* An existing target: existsCallback answers 1 yes, 2 no, 3 yes to all, 4 no to all, 5 auto rename, else quit. */
static int exists(ctx_t *c, char **out) {
	JNIEnv *env = c->env;
	int ch = c->ow == OW_ALL || !c->pd ? 1 : c->ow == OW_SKIP ? 2 : c->ow == OW_RENAME ? 5 : 0;
	size_t base;
	char *dot, *nn;
	if (!ch) {
		jstring j = jstr(c, *out);
		ch = j ? (*env)->CallIntMethod(env, c->pd, c->exists, j) : 6;
		if (j)
			(*env)->DeleteLocalRef(env, j);
		if (EXC(env))
			ch = 6;
		else if (ch == 3)
			c->ow = OW_ALL, ch = 1;
		else if (ch == 4)
			c->ow = OW_SKIP, ch = 2;
	}
	if (ch == 1 || ch == 2)
		return ch == 1 ? ARCHIVE_OK : SKIP;
	if (ch != 5)
		return STOP;
	dot = strrchr(*out, '.');
	base = dot && dot > strrchr(*out, '/') + 1 ? (size_t)(dot - *out) : strlen(*out);
	for (int i = 1;; i++) {
		if (asprintf(&nn, "%.*s_%d%s", (int)base, *out, i, *out + base) < 0)
			return ARCHIVE_FATAL;
		if (access(nn, F_OK))
			break;
		free(nn);
	}
	free(*out);
	*out = nn;
	return ARCHIVE_OK;
}

static int writeall(int fd, const char *b, ssize_t n) {
	for (ssize_t k; n > 0; b += k, n -= k)
		if ((k = write(fd, b, n)) < 0)
			return -1;
	return 0;
}

/* Reads the current entry's data, from libarchive or from commons-compress. */
typedef ssize_t (*read_fn)(ctx_t *, void *, char *, size_t);

static ssize_t ar_read(ctx_t *c, void *a, char *b, size_t n) {
	return archive_read_data(a, b, n);
}

/* Extracts one entry (type AE_IFDIR, AE_IFREG or other) whose data rd reads from src. */
static int put(ctx_t *c, const char *raw, int type, int enc, read_fn rd, void *src, jint pct) {
	JNIEnv *env = c->env;
	char *name, *out = NULL, buf[32768];
	const char *msg;
	int r = ARCHIVE_OK, fd, st = 0;
	ssize_t n;
	if (EXC(env))
		return STOP;
	if (!(name = clean(raw)))
		return ARCHIVE_FATAL;
	if (!*name || !match(c, name))
		goto done;
	if (c->pd) {
		jstring j = jstr(c, name);
		while (j && (st = (*env)->CallIntMethod(env, c->pd, c->status, pct, j)) == 1 && !EXC(env))
			usleep(200000);
		if (j)
			(*env)->DeleteLocalRef(env, j);
		if (!j || st == 2 || EXC(env)) {
			r = STOP;
			goto done;
		}
	}
	if (unsafe(name)) {
		error(c, name, "unsafe path, not extracted");
		goto done;
	}
	if (asprintf(&out, "%s/%s", c->dest, name) < 0) {
		out = NULL;
		r = ARCHIVE_FATAL;
		goto done;
	}
	mkparents(out);
	if (type == AE_IFDIR) {
		mkdir(out, 0777);
		goto done;
	}
	if (type != AE_IFREG)
		goto done;
	if (access(out, F_OK) == 0 && (r = exists(c, &out)) != ARCHIVE_OK) {
		if (r == SKIP)
			r = ARCHIVE_OK;
		goto done;
	}
	if (enc && !c->pw && c->cb) {
		if (!ask(c)) {
			r = STOP;
			goto done;
		}
		c->fresh = 1;
	}
	if ((fd = open(out, O_WRONLY | O_CREAT | O_TRUNC, 0666)) < 0) {
		error(c, name, strerror(errno));
		goto done;
	}
	while ((n = rd(c, src, buf, sizeof buf)) > 0 && writeall(fd, buf, n) == 0)
		;
	msg = n < 0 ? (rd == ar_read ? archive_error_string(src) : NULL) : n > 0 ? strerror(errno) : NULL;
	close(fd);
	if (n != 0) {
		unlink(out);
		if (c->refused || EXC(env))
			r = STOP;
		else
			error(c, name, msg ? msg : "read error");
	}
done:
	free(out);
	free(name);
	return r;
}

static int x_fn(ctx_t *c, struct archive *a, struct archive_entry *e) {
	return put(c, ename(e), archive_entry_filetype(e), archive_entry_is_data_encrypted(e), ar_read, a,
			c->total ? (jint)(archive_filter_bytes(a, -1) * 100 / c->total) : 0);
}

#define SZ "org/apache/commons/compress/archivers/sevenz/SevenZFile"
#define SZE "org/apache/commons/compress/archivers/sevenz/SevenZArchiveEntry"

/* A 7z archive with encrypted entries or headers. */
static int aes7z(const char *path) {
	struct archive *a = archive_read_new();
	struct archive_entry *e;
	int r;
	if (!a)
		return 0;
	archive_read_support_format_7zip(a);
	if (archive_read_open_filename(a, path, 65536) == ARCHIVE_OK)
		while (archive_read_next_header(a, &e) == ARCHIVE_OK)
			;
	r = archive_format(a) == ARCHIVE_FORMAT_7ZIP && archive_read_has_encrypted_entries(a) > 0;
	archive_read_free(a);
	return r;
}

static ssize_t cc_read(ctx_t *c, void *z, char *b, size_t n) {
	JNIEnv *env = c->env;
	jint k = (*env)->CallIntMethod(env, z, c->zRead, c->zbuf, 0, (jint)(n < 32768 ? n : 32768));
	if (EXC(env))
		return -1;
	if (k > 0)
		(*env)->GetByteArrayRegion(env, c->zbuf, 0, k, (jbyte *)b);
	return k > 0 ? k : 0;
}

typedef int (*cc_fn)(ctx_t *, jobject, jobject);

/* walk() over commons-compress's SevenZFile: asks for a password when one is needed or the given
 * one fails (a checksum or data error under a password), and starts again. */
static int cc_walk(ctx_t *c, const char *path, cc_fn fn, char *err, size_t errlen) {
	JNIEnv *env = c->env;
	jclass zk = (*env)->FindClass(env, SZ), ek = zk ? (*env)->FindClass(env, SZE) : NULL;
	jclass pk = ek ? (*env)->FindClass(env, "org/apache/commons/compress/PasswordRequiredException") : NULL;
	jclass fk = (*env)->FindClass(env, "java/io/File"), ok = (*env)->FindClass(env, "java/lang/Object");
	jmethodID zInit, zClose, chars, str;
	jobject file;
	jstring jp;
	if (!pk) {
		(*env)->ExceptionClear(env);
		snprintf(err, errlen, "encrypted 7z needs commons-compress");
		return ARCHIVE_FATAL;
	}
	zInit = (*env)->GetMethodID(env, zk, "<init>", "(Ljava/io/File;[C)V");
	zClose = (*env)->GetMethodID(env, zk, "close", "()V");
	c->zNext = (*env)->GetMethodID(env, zk, "getNextEntry", "()L" SZE ";");
	c->zRead = (*env)->GetMethodID(env, zk, "read", "([BII)I");
	c->eName = (*env)->GetMethodID(env, ek, "getName", "()Ljava/lang/String;");
	c->eDir = (*env)->GetMethodID(env, ek, "isDirectory", "()Z");
	c->eSize = (*env)->GetMethodID(env, ek, "getSize", "()J");
	chars = (*env)->GetMethodID(env, c->str, "toCharArray", "()[C");
	str = (*env)->GetMethodID(env, ok, "toString", "()Ljava/lang/String;");
	if (EXC(env) || !(jp = jstr(c, path)) || !(file = (*env)->NewObject(env, fk, (*env)->GetMethodID(env, fk, "<init>", "(Ljava/lang/String;)V"), jp))
			|| !(c->zbuf = (*env)->NewByteArray(env, 32768)))
		return ARCHIVE_FATAL;
	for (;;) {
		jstring s = c->pw ? jstr(c, c->pw) : NULL;
		jobject pw = s ? (*env)->CallObjectMethod(env, s, chars) : NULL, z = EXC(env) ? NULL : (*env)->NewObject(env, zk, zInit, file, pw), e;
		jthrowable t;
		int r = ARCHIVE_EOF;
		while (z && !EXC(env) && (e = (*env)->CallObjectMethod(env, z, c->zNext)) && (r = fn(c, z, e)) == ARCHIVE_OK)
			(*env)->DeleteLocalRef(env, e);
		if (r == ARCHIVE_OK)
			r = ARCHIVE_EOF;
		t = (*env)->ExceptionOccurred(env);
		(*env)->ExceptionClear(env);
		if (z)
			(*env)->CallVoidMethod(env, z, zClose);
		(*env)->ExceptionClear(env);
		if (!t)
			return r;
		if ((s = (*env)->CallObjectMethod(env, t, str))) {
			char *m = cstr(c, s);
			snprintf(err, errlen, "%s%s", c->pw ? "Wrong password? " : "", m ? m : "cannot read archive");
			free(m);
		}
		if ((!(*env)->IsInstanceOf(env, t, pk) && !c->pw) || !c->cb)
			return ARCHIVE_FATAL;
		/* A listing says why the password failed, as nativeGetEntries does for libarchive's errors. */
		if (c->list && c->pw && (s = jstr(c, err)))
			callv(c, c->cb, "listErrorCallback", "(Ljava/lang/String;)V", s);
		if (!ask(c))
			return STOP;
	}
}

static char *cc_name(ctx_t *c, jobject e) {
	jstring s = (*c->env)->CallObjectMethod(c->env, e, c->eName);
	char *n = s ? cstr(c, s) : strdup("");
	return n ? n : strdup("");
}

static int cc_list_fn(ctx_t *c, jobject z, jobject e) {
	JNIEnv *env = c->env;
	char *n = cc_name(c, e);
	int r = add(c, n, (*env)->CallBooleanMethod(env, e, c->eDir), (*env)->CallLongMethod(env, e, c->eSize), 0, "7z");
	free(n);
	return r;
}

static int cc_x_fn(ctx_t *c, jobject z, jobject e) {
	char *n = cc_name(c, e);
	int r = put(c, n, (*c->env)->CallBooleanMethod(c->env, e, c->eDir) ? AE_IFDIR : AE_IFREG, 0, cc_read, z, 0);
	free(n);
	return r;
}

static void extract(JNIEnv *env, jobject pd, jstring jarc, jint op, jobjectArray opts, jobjectArray entries) {
	ctx_t c;
	char err[512] = "", *arc, *dst = NULL, *s;
	int r = ARCHIVE_FATAL;
	jsize no = opts ? (*env)->GetArrayLength(env, opts) : 0;
	struct stat sb;
	ENTER;
	init(&c, env, pd);
	c.pd = pd;
	c.ow = OW_ASK;
	if (!(arc = cstr(&c, jarc)))
		goto out;
	if (pd) {
		jclass k = (*env)->GetObjectClass(env, pd);
		c.status = (*env)->GetMethodID(env, k, "updateStatusInfo", "(ILjava/lang/String;)I");
		c.exists = (*env)->GetMethodID(env, k, "existsCallback", "(Ljava/lang/String;)I");
		(*env)->DeleteLocalRef(env, k);
		if (EXC(env) || !(c.errs = newlist(env)))
			goto out;
	}
	for (jsize i = 0; i < no; i++) {
		jstring j = (*env)->GetObjectArrayElement(env, opts, i);
		s = cstr(&c, j);
		if (j)
			(*env)->DeleteLocalRef(env, j);
		if (!s)
			continue;
		if (!strncmp(s, "-o", 2))
			free(dst), dst = strdup(s + 2);
		else if (!strcmp(s, "-aoa"))
			c.ow = OW_ALL;
		else if (!strcmp(s, "-aos"))
			c.ow = OW_SKIP;
		else if (!strcmp(s, "-aou"))
			c.ow = OW_RENAME;
		else if (!strncmp(s, "-p", 2))
			free(c.pw), c.pw = strdup(s + 2), c.fresh = 1;
		free(s);
	}
	if (!dst)
		dst = (s = strrchr(arc, '/')) ? strndup(arc, s == arc ? 1 : (size_t)(s - arc)) : strdup(".");
	c.dest = dst;
	if (entries && (c.nnames = (*env)->GetArrayLength(env, entries)) > 0 && (c.names = calloc(c.nnames, sizeof *c.names)))
		for (int i = 0; i < c.nnames; i++) {
			jstring j = (*env)->GetObjectArrayElement(env, entries, i);
			if ((s = cstr(&c, j)))
				c.names[i] = clean(s);
			free(s);
			if (j)
				(*env)->DeleteLocalRef(env, j);
		}
	c.total = stat(arc, &sb) == 0 ? sb.st_size : 0;
	if (!dst || EXC(env))
		goto out;
	if (op != 3)
		snprintf(err, sizeof err, "update option %d is not supported", op);
	else
		r = aes7z(arc) ? cc_walk(&c, arc, cc_x_fn, err, sizeof err) : walk(&c, arc, x_fn, err, sizeof err);
	if (r < ARCHIVE_WARN && !pd)
		fprintf(stderr, "p7zip-jni: %s: %s\n", arc, err);
	if (pd && r < ARCHIVE_WARN) {
		jstring j = jstr(&c, err);
		callv(&c, pd, "archiveError", "(Ljava/lang/String;)V", j);
		if (j)
			(*env)->DeleteLocalRef(env, j);
	}
	if (pd && c.nerr)
		callv(&c, pd, "totalErrorCB", "(Ljava/util/ArrayList;)V", c.errs);
	if (pd && r == ARCHIVE_EOF)
		callv(&c, pd, "taskCompleted", "()V", NULL);
out:
	for (int i = 0; c.names && i < c.nnames; i++)
		free(c.names[i]);
	free(c.names);
	free(dst);
	free(arc);
	free(c.pw);
	LEAVE;
}

JNIEXPORT void JNICALL Java_com_seldarex_unarchiver_P7Zip_nativeExecute(JNIEnv *env, jobject self, jobject pd,
		jstring arc, jint op, jobjectArray opts, jobjectArray entries) {
	extract(env, pd, arc, op, opts, entries);
}

JNIEXPORT jobject JNICALL Java_com_seldarex_unarchiver_P7Zip_nativeGetEntries(JNIEnv *env, jobject self, jstring jarc) {
	ctx_t c;
	char err[512] = "", *arc = NULL;
	struct stat sb;
	jstring j;
	int r;
	ENTER;
	init(&c, env, self);
	c.fi = (*env)->FindClass(env, "com/seldarex/arcfilemanager/entity/FileInfo");
	if (!c.fi || !(c.fiInit = (*env)->GetMethodID(env, c.fi, "<init>", "(Ljava/lang/String;IZJ)V"))
			|| !(c.list = newlist(env)) || !(arc = cstr(&c, jarc)))
		goto out;
	r = aes7z(arc) ? cc_walk(&c, arc, cc_list_fn, err, sizeof err) : walk(&c, arc, list_fn, err, sizeof err);
	if (r == ARCHIVE_EOF && !EXC(env) && (j = jstr(&c, c.type))) {
		jclass k = (*env)->GetObjectClass(env, self);
		jmethodID m = (*env)->GetMethodID(env, k, "arcInfoCallback", "(JJIILjava/lang/String;)V");
		if (m)
			(*env)->CallVoidMethod(env, self, m, (jlong)c.size, (jlong)(stat(arc, &sb) == 0 ? sb.st_size : 0), c.files, c.dirs, j);
		(*env)->DeleteLocalRef(env, k);
		(*env)->DeleteLocalRef(env, j);
	} else if (r < ARCHIVE_WARN && !EXC(env) && (j = jstr(&c, err))) {
		callv(&c, self, "listErrorCallback", "(Ljava/lang/String;)V", j);
		(*env)->DeleteLocalRef(env, j);
	}
out:
	free(arc);
	free(c.pw);
	LEAVE;
	return c.list;
}
