/*
 * Stand-in for the extractor's native dump-access library (core.dll), which can't be had: it
 * serves the native methods of com.ibm.jvm.dump.extract.Extract from a dump description, a plain
 * file of lines (numbers decimal or 0x hexadecimal; '#' starts a comment line):
 *
 *   DUMP 1                              first line: the format and its version
 *   subsystem <n>                       architecture <n>
 *   version <text>                      home <text>          lib <text>
 *   classpath <text>                    commandline <text>   env <NAME=value>   (one a variable)
 *   crashlog <file>                     the crash log archive that holds the JVM's map (jvmmap*)
 *   ras <address> <length>              the JVM's RAS block, in the memory below
 *   module <start> <size> <name>
 *   thread <tid> <ee> <stack base> <stack size>
 *   register <name> <value>             a register of the thread above (rip/eip, rsp/esp, rbp/ebp)
 *   current <tid>                       the failing thread, else the first
 *   memory <address> <length>           followed, on the next line, by <length> raw bytes
 *
 * A dump that can't be opened gives ERROR_NODUMP, an unknown line ERROR_DUMPCORRUPT, another
 * format version ERROR_NOSUPPORT and memory bytes cut short by the end of the file
 * ERROR_DUMPTRUNCATED (what is there is still served). A range's file offset is where its bytes
 * start in the dump file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERROR_NODUMP -1
#define ERROR_NOSUPPORT -2
#define ERROR_DUMPCORRUPT -3
#define ERROR_DUMPTRUNCATED -4

typedef struct { char name[8]; jlong value; } reg_t;
typedef struct { jlong tid, ee, stackBase, stackSize; int nregs; reg_t *regs; } thread_t;
typedef struct { jlong start, size; char *name; } module_t;
typedef struct { jlong start, length, offset; } range_t;

typedef struct {
	char *data;
	long size;
	jlong subsystem, architecture, ras, raslen, current;
	char *version, *home, *lib, *classpath, *commandline, *crashlog;
	char **env;
	int nenv, nmodules, nthreads, nranges;
	module_t *modules;
	thread_t *threads;
	range_t *ranges;
} dump_t;

static dump_t dump;
static int trace = 0;

#define GROW(array, count) (array = realloc(array, ((count) + 1) * sizeof(*(array))))

static void freeDump(dump_t *d)
{
	int i;
	for (i = 0; i < d->nenv; i++) free(d->env[i]);
	for (i = 0; i < d->nmodules; i++) free(d->modules[i].name);
	for (i = 0; i < d->nthreads; i++) free(d->threads[i].regs);
	free(d->env); free(d->modules); free(d->threads); free(d->ranges);
	free(d->version); free(d->home); free(d->lib); free(d->classpath); free(d->commandline);
	free(d->crashlog); free(d->data);
	memset(d, 0, sizeof(*d));
}

/* reads a number after blanks; 0 where there is none */
static int number(char **p, jlong *value)
{
	char *end;
	*value = (jlong) strtoull(*p, &end, 0);
	if (end == *p) return 0;
	*p = end;
	return 1;
}

static char *text(const char *p)
{
	while (*p == ' ' || *p == '\t') p++;
	return strdup(p);
}

static int parse(const char *name, dump_t *d)
{
	FILE *f = fopen(name, "rb");
	long pos = 0;
	int first = 1, truncated = 0;
	memset(d, 0, sizeof(*d));
	if (f == NULL) return ERROR_NODUMP;
	fseek(f, 0, SEEK_END);
	d->size = ftell(f);
	fseek(f, 0, SEEK_SET);
	d->data = malloc(d->size + 1);
	if (d->size < 0 || fread(d->data, 1, d->size, f) != (size_t) d->size) {
		fclose(f);
		return ERROR_NODUMP;
	}
	fclose(f);
	d->data[d->size] = 0;
	while (pos < d->size) {
		char *line = d->data + pos, *eol = memchr(line, '\n', d->size - pos), *p;
		char saved, word[16];
		jlong a, b, c, e;
		int n = 0, ok = 1;
		if (eol == NULL) eol = d->data + d->size;
		pos = eol - d->data + 1;
		saved = *eol;
		*eol = 0;
		if (eol > line && eol[-1] == '\r') eol[-1] = 0;
		if (sscanf(line, "%15s%n", word, &n) < 1 || word[0] == '#') { *eol = saved; continue; }
		p = line + n;
		if (first) {
			first = 0;
			ok = strcmp(word, "DUMP") == 0 && number(&p, &a);
			if (ok && a != 1) { *eol = saved; return ERROR_NOSUPPORT; }
		} else if (!strcmp(word, "subsystem")) ok = number(&p, &d->subsystem);
		else if (!strcmp(word, "architecture")) ok = number(&p, &d->architecture);
		else if (!strcmp(word, "version")) { free(d->version); d->version = text(p); }
		else if (!strcmp(word, "home")) { free(d->home); d->home = text(p); }
		else if (!strcmp(word, "lib")) { free(d->lib); d->lib = text(p); }
		else if (!strcmp(word, "classpath")) { free(d->classpath); d->classpath = text(p); }
		else if (!strcmp(word, "commandline")) { free(d->commandline); d->commandline = text(p); }
		else if (!strcmp(word, "crashlog")) { free(d->crashlog); d->crashlog = text(p); }
		else if (!strcmp(word, "env")) { GROW(d->env, d->nenv); d->env[d->nenv++] = text(p); }
		else if (!strcmp(word, "ras")) ok = number(&p, &d->ras) && number(&p, &d->raslen);
		else if (!strcmp(word, "current")) ok = number(&p, &d->current);
		else if (!strcmp(word, "module")) {
			ok = number(&p, &a) && number(&p, &b);
			if (ok) {
				GROW(d->modules, d->nmodules);
				d->modules[d->nmodules].start = a;
				d->modules[d->nmodules].size = b;
				d->modules[d->nmodules++].name = text(p);
			}
		} else if (!strcmp(word, "thread")) {
			ok = number(&p, &a) && number(&p, &b) && number(&p, &c) && number(&p, &e);
			if (ok) {
				thread_t t = { a, b, c, e, 0, NULL };
				GROW(d->threads, d->nthreads);
				d->threads[d->nthreads++] = t;
			}
		} else if (!strcmp(word, "register")) {
			char reg[9];
			ok = d->nthreads > 0 && sscanf(p, "%8s%n", reg, &n) == 1;
			p += n;
			if (ok && (ok = number(&p, &a))) {
				thread_t *t = &d->threads[d->nthreads - 1];
				GROW(t->regs, t->nregs);
				memset(t->regs[t->nregs].name, ' ', 8);
				memcpy(t->regs[t->nregs].name, reg, strlen(reg));
				t->regs[t->nregs++].value = a;
			}
		} else if (!strcmp(word, "memory")) {
			ok = number(&p, &a) && number(&p, &b);
			if (ok) {
				GROW(d->ranges, d->nranges);
				d->ranges[d->nranges].start = a;
				d->ranges[d->nranges].length = b;
				d->ranges[d->nranges++].offset = pos;
				truncated = pos + b > d->size;
				pos += b;
				if (pos < d->size && d->data[pos] == '\n') pos++;
			}
		} else ok = 0;
		*eol = saved;
		if (!ok) return ERROR_DUMPCORRUPT;
	}
	if (first) return ERROR_DUMPCORRUPT;
	if (d->current == 0 && d->nthreads > 0) d->current = d->threads[0].tid;
	return truncated ? ERROR_DUMPTRUNCATED : 0;
}

/* copies target memory at a virtual address, within the range that holds it; returns the count */
static jint readMemory(jlong address, jbyte *buf, jint length)
{
	int i;
	for (i = 0; i < dump.nranges; i++) {
		range_t *r = &dump.ranges[i];
		if (address >= r->start && address - r->start < r->length) {
			jlong n = r->length - (address - r->start), at = r->offset + (address - r->start);
			if (n > length) n = length;
			if (at + n > dump.size) n = dump.size > at ? dump.size - at : 0;
			memcpy(buf, dump.data + at, n);
			return (jint) n;
		}
	}
	return 0;
}

static thread_t *threadAt(jint index)
{
	return index >= 0 && index < dump.nthreads ? &dump.threads[index] : NULL;
}

/* the value of the first of the named registers that the thread has */
static jlong reg(thread_t *t, const char *names)
{
	char name[9];
	int i;
	while (sscanf(names, "%8s", name) == 1) {
		for (i = 0; i < t->nregs; i++) {
			if (!strncmp(t->regs[i].name, name, strlen(name)) &&
					(strlen(name) == 8 || t->regs[i].name[strlen(name)] == ' ')) return t->regs[i].value;
		}
		names += strlen(name);
		while (*names == ' ') names++;
	}
	return 0;
}

static jstring string(JNIEnv *env, const char *s)
{
	return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

static void setLong(JNIEnv *env, jobject obj, const char *field, jlong value)
{
	(*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "J"), value);
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_ibm_jvm_dump_extract_Extract_##name

NATIVE(jint, doExtract)(JNIEnv *env, jobject self, jint level, jstring coreName)
{
	const char *name = (*env)->GetStringUTFChars(env, coreName, NULL);
	int rc;
	freeDump(&dump);
	trace = level;
	rc = parse(name, &dump);
	if (rc != 0) {
		fprintf(stderr, "Jextract:Can't read dump %s (rc = %d)\n", name, rc);
		if (rc != ERROR_DUMPTRUNCATED) freeDump(&dump);
	}
	if (trace > 0) {
		fprintf(stderr, "Jextract:dump %s: %d memory ranges, %d threads, %d modules\n",
			name, dump.nranges, dump.nthreads, dump.nmodules);
	}
	(*env)->ReleaseStringUTFChars(env, coreName, name);
	return rc;
}

NATIVE(void, closeDump)(JNIEnv *env, jobject self) { freeDump(&dump); }
NATIVE(jint, getSubsystem)(JNIEnv *env, jobject self) { return (jint) dump.subsystem; }
NATIVE(jint, getArchitecture)(JNIEnv *env, jobject self) { return (jint) dump.architecture; }
NATIVE(void, setTraceLevel)(JNIEnv *env, jobject self, jint level) { trace = level; }

NATIVE(jint, getMemoryRangeCount)(JNIEnv *env, jobject self) { return dump.nranges; }

NATIVE(jlong, getMemRangeStart)(JNIEnv *env, jobject self, jint i)
{
	return i >= 0 && i < dump.nranges ? dump.ranges[i].start : 0;
}

NATIVE(jlong, getMemRangeLength)(JNIEnv *env, jobject self, jint i)
{
	return i >= 0 && i < dump.nranges ? dump.ranges[i].length : 0;
}

NATIVE(jlong, getNextMem)(JNIEnv *env, jobject self, jint i)
{
	return i >= 0 && i < dump.nranges ? dump.ranges[i].offset : 0;
}

/* fills buf from the dump file at an offset; past the end of the file with zeros */
NATIVE(void, getMemData)(JNIEnv *env, jobject self, jlong offset, jbyteArray buf)
{
	jint length = (*env)->GetArrayLength(env, buf);
	jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
	jlong n = offset >= 0 && offset < dump.size ? dump.size - offset : 0;
	if (n > length) n = length;
	if (n > 0) memcpy(bytes, dump.data + offset, n);
	memset(bytes + n, 0, length - n);
	(*env)->ReleaseByteArrayElements(env, buf, bytes, 0);
}

NATIVE(jint, getRas)(JNIEnv *env, jobject self, jobject dvras)
{
	jbyteArray data;
	jbyte *bytes;
	if (dump.ras == 0) return -1;
	bytes = calloc(dump.raslen + 1, 1);
	readMemory(dump.ras, bytes, (jint) dump.raslen);
	data = (*env)->NewByteArray(env, (jint) dump.raslen);
	(*env)->SetByteArrayRegion(env, data, 0, (jint) dump.raslen, bytes);
	free(bytes);
	setLong(env, dvras, "jvmRas", dump.ras);
	(*env)->SetObjectField(env, dvras,
		(*env)->GetFieldID(env, (*env)->GetObjectClass(env, dvras), "rasData", "[B"), data);
	return 0;
}

/* the thread's tid, stack pointer, instruction pointer, ee, stack base and size */
static jlong threadValues(JNIEnv *env, jint i, jlongArray data, int first, int count)
{
	thread_t *t = threadAt(i);
	jlong values[6];
	if (t == NULL) return -1;
	values[0] = t->tid;
	values[1] = reg(t, "rsp esp sp");
	values[2] = reg(t, "rip eip ip pc");
	values[3] = t->ee;
	values[4] = t->stackBase;
	values[5] = t->stackSize;
	(*env)->SetLongArrayRegion(env, data, 0, count, values + first);
	return 0;
}

NATIVE(jlong, getStackTrace)(JNIEnv *env, jobject self, jint i, jlongArray data)
{
	return threadValues(env, i, data, 4, 2);
}

NATIVE(jlong, getThreadCount)(JNIEnv *env, jobject self) { return dump.nthreads; }

NATIVE(jlong, getThreadData)(JNIEnv *env, jobject self, jint i, jlongArray data)
{
	return threadValues(env, i, data, 0, 4);
}

NATIVE(jlong, getCurrThread)(JNIEnv *env, jobject self) { return dump.current; }

NATIVE(jint, getFrameContext)(JNIEnv *env, jobject self, jint i, jobject fc)
{
	thread_t *t = threadAt(i);
	if (t == NULL) return -1;
	setLong(env, fc, "ee", t->ee);
	setLong(env, fc, "ip", reg(t, "rip eip ip pc"));
	setLong(env, fc, "sp", reg(t, "rsp esp sp"));
	setLong(env, fc, "bp", reg(t, "rbp ebp bp fp"));
	setLong(env, fc, "stackBase", t->stackBase);
	setLong(env, fc, "stackSize", t->stackSize);
	return 0;
}

NATIVE(jlong, getModuleCount)(JNIEnv *env, jobject self) { return dump.nmodules; }

/* start and size; returns the name's length in bytes as a UTF-16 string */
NATIVE(jlong, getModuleData)(JNIEnv *env, jobject self, jint i, jlongArray data)
{
	jlong values[2];
	if (i < 0 || i >= dump.nmodules) return 0;
	values[0] = dump.modules[i].start;
	values[1] = dump.modules[i].size;
	(*env)->SetLongArrayRegion(env, data, 0, 2, values);
	return 2 * (jlong) strlen(dump.modules[i].name);
}

NATIVE(jlong, getModuleName)(JNIEnv *env, jobject self, jint i, jcharArray name)
{
	jint room = (*env)->GetArrayLength(env, name), n, k;
	jchar *chars;
	if (i < 0 || i >= dump.nmodules) return 0;
	n = (jint) strlen(dump.modules[i].name);
	if (n > room) n = room;
	chars = malloc((n + 1) * sizeof(jchar));
	for (k = 0; k < n; k++) chars[k] = (unsigned char) dump.modules[i].name[k];
	(*env)->SetCharArrayRegion(env, name, 0, n, chars);
	free(chars);
	return n;
}

NATIVE(jstring, getVersion)(JNIEnv *env, jobject self) { return string(env, dump.version); }
NATIVE(jstring, getHomeName)(JNIEnv *env, jobject self) { return string(env, dump.home); }
NATIVE(jstring, getLibName)(JNIEnv *env, jobject self) { return string(env, dump.lib); }
NATIVE(jstring, getClasspath)(JNIEnv *env, jobject self) { return string(env, dump.classpath); }
NATIVE(jstring, getCommandLine)(JNIEnv *env, jobject self) { return string(env, dump.commandline); }

/* the environment variables, each NUL-terminated */
NATIVE(jint, getEnvVarLength)(JNIEnv *env, jobject self)
{
	int i, n = 0;
	for (i = 0; i < dump.nenv; i++) n += strlen(dump.env[i]) + 1;
	return n;
}

NATIVE(jlong, getEnvVars)(JNIEnv *env, jobject self, jbyteArray buf)
{
	jint room = (*env)->GetArrayLength(env, buf), n = 0, k;
	int i;
	for (i = 0; i < dump.nenv && n < room; i++) {
		k = strlen(dump.env[i]) + 1;
		if (k > room - n) k = room - n;
		(*env)->SetByteArrayRegion(env, buf, n, k, (jbyte *) dump.env[i]);
		n += k;
	}
	return n;
}

/* the crash log of the open dump, or of the dump named */
JNIEXPORT jstring JNICALL Java_com_ibm_jvm_dump_extract_Extract_getMapName(JNIEnv *env, jclass cls, jbyteArray coreName)
{
	dump_t other;
	jint n;
	char *name;
	jstring result;
	if (coreName == NULL) return string(env, dump.crashlog);
	n = (*env)->GetArrayLength(env, coreName);
	name = calloc(n + 1, 1);
	(*env)->GetByteArrayRegion(env, coreName, 0, n, (jbyte *) name);
	parse(name, &other);
	result = string(env, other.crashlog);
	freeDump(&other);
	free(name);
	return result;
}

NATIVE(jobjectArray, getRegisters)(JNIEnv *env, jobject self, jint i, jclass regClass)
{
	thread_t *t = threadAt(i);
	int n = t == NULL ? 0 : t->nregs, k;
	jobjectArray regs = (*env)->NewObjectArray(env, n, regClass, NULL);
	jmethodID init = (*env)->GetMethodID(env, regClass, "<init>", "(Lcom/ibm/jvm/dump/extract/Extract;)V");
	jfieldID name = (*env)->GetFieldID(env, regClass, "name", "[B");
	jfieldID value = (*env)->GetFieldID(env, regClass, "value", "J");
	for (k = 0; k < n; k++) {
		jobject reg = (*env)->NewObject(env, regClass, init, self);
		jbyteArray bytes = (*env)->NewByteArray(env, 8);
		(*env)->SetByteArrayRegion(env, bytes, 0, 8, (jbyte *) t->regs[k].name);
		(*env)->SetObjectField(env, reg, name, bytes);
		(*env)->SetLongField(env, reg, value, t->regs[k].value);
		(*env)->SetObjectArrayElement(env, regs, k, reg);
		(*env)->DeleteLocalRef(env, reg);
		(*env)->DeleteLocalRef(env, bytes);
	}
	return regs;
}

NATIVE(jlong, getExecEnv)(JNIEnv *env, jobject self, jint i)
{
	thread_t *t = threadAt(i);
	return t == NULL ? 0 : t->ee;
}

JNIEXPORT jint JNICALL Java_com_ibm_jvm_dump_extract_Extract_readBytes(JNIEnv *env, jclass cls,
		jbyteArray array, jlong address, jint length)
{
	jbyte *buf = calloc(length + 1, 1);
	jint n = readMemory(address, buf, length);
	(*env)->SetByteArrayRegion(env, array, 0, n, buf);
	free(buf);
	return n;
}
