/*
 * Native library "cp" behind com.zenvetec.ContactPhoto.EditImage: the blur, blend, contrast and
 * colour routines of the editor. Pixels are read and written through the Bitmap's own
 * getPixels/setPixels. Each routine returns 0 on success and non-zero where it could not work
 * (no memory, a bitmap that can't be read or written, sizes that don't match).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define RED(p)   (((p) >> 16) & 0xff)
#define GREEN(p) (((p) >> 8) & 0xff)
#define BLUE(p)  ((p) & 0xff)
#define RGB(r, g, b) ((jint) (0xff000000u | ((unsigned) (r) << 16) | ((unsigned) (g) << 8) | (unsigned) (b)))

typedef struct {
	jint width;
	jint height;
	jint *pixels;
} Image;

/* Calls getPixels or setPixels(int[] pixels, 0, width, 0, 0, width, height) on the bitmap. */
static int transfer(JNIEnv *env, jobject bitmap, Image *img, const char *method) {
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID mid = (*env)->GetMethodID(env, cls, method, "([IIIIIII)V");
	jsize count = img->width * img->height;
	jintArray array = (*env)->NewIntArray(env, count);
	if (mid == NULL || array == NULL) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	if (method[0] == 's')
		(*env)->SetIntArrayRegion(env, array, 0, count, img->pixels);
	(*env)->CallVoidMethod(env, bitmap, mid, array, 0, img->width, 0, 0, img->width, img->height);
	if (method[0] == 'g' && !(*env)->ExceptionCheck(env))
		(*env)->GetIntArrayRegion(env, array, 0, count, img->pixels);
	(*env)->DeleteLocalRef(env, array);
	(*env)->DeleteLocalRef(env, cls);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

static int readImage(JNIEnv *env, jobject bitmap, Image *img) {
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	img->width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	img->height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	(*env)->DeleteLocalRef(env, cls);
	img->pixels = NULL;
	if ((*env)->ExceptionCheck(env) || img->width <= 0 || img->height <= 0) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	img->pixels = malloc(sizeof(jint) * img->width * img->height);
	if (img->pixels == NULL)
		return 1;
	if (transfer(env, bitmap, img, "getPixels") != 0) {
		free(img->pixels);
		img->pixels = NULL;
		return 1;
	}
	return 0;
}

/* Writes the pixels back and frees them. */
static int writeImage(JNIEnv *env, jobject bitmap, Image *img) {
	int ret = transfer(env, bitmap, img, "setPixels");
	free(img->pixels);
	img->pixels = NULL;
	return ret;
}

/* Maps each channel of the read image through its own table of 256 values, and writes it back. */
static int applyTables(JNIEnv *env, jobject bitmap, Image *img, const int r[256], const int g[256],
		const int b[256]) {
	jsize i;
	for (i = 0; i < img->width * img->height; i++) {
		jint p = img->pixels[i];
		img->pixels[i] = RGB(r[RED(p)], g[GREEN(p)], b[BLUE(p)]);
	}
	return writeImage(env, bitmap, img);
}

static int clamp(int v) {
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/*
 * One pass of the blur over three-channel bytes: each of the lines (lineStep apart) is blurred
 * along its length (step apart), the ends repeating the border pixels.
 */
static void blurPass(const unsigned char *src, unsigned char *dst, int lines, int lineStep,
		int length, int step, const int *weights, int radius) {
	int line, i, k, c;
	for (line = 0; line < lines; line++) {
		const unsigned char *in = src + line * lineStep;
		unsigned char *out = dst + line * lineStep;
		for (i = 0; i < length; i++) {
			for (c = 0; c < 3; c++) {
				int acc = 0;
				for (k = -radius; k <= radius; k++) {
					int j = i + k < 0 ? 0 : (i + k >= length ? length - 1 : i + k);
					acc += weights[abs(k)] * in[j * step + c];
				}
				out[i * step + c] = clamp((acc + 32768) >> 16);
			}
		}
	}
}

/*
 * Gaussian blur in place, in two passes (rows, then columns), with 16-bit fixed-point weights over
 * three sigmas each side.
 */
JNIEXPORT jint JNICALL Java_com_zenvetec_ContactPhoto_EditImage_gauss16(JNIEnv *env, jclass cls,
		jobject image, jdouble sigma) {
	Image img;
	int radius, i, sum, count;
	int *weights;
	unsigned char *rgb, *tmp;
	double total = 0;
	if (readImage(env, image, &img) != 0)
		return 1;
	if (sigma <= 0) {
		free(img.pixels);
		return 0;
	}
	count = img.width * img.height;
	radius = (int) ceil(3 * sigma);
	weights = malloc(sizeof(int) * (radius + 1));
	rgb = malloc(3 * (size_t) count);
	tmp = malloc(3 * (size_t) count);
	if (weights == NULL || rgb == NULL || tmp == NULL) {
		free(weights);
		free(rgb);
		free(tmp);
		free(img.pixels);
		return 1;
	}
	for (i = -radius; i <= radius; i++)
		total += exp(-(double) i * i / (2 * sigma * sigma));
	sum = 0;
	for (i = 0; i <= radius; i++) {
		weights[i] = (int) (65536 * exp(-(double) i * i / (2 * sigma * sigma)) / total + 0.5);
		sum += i == 0 ? weights[i] : 2 * weights[i];
	}
	weights[0] += 65536 - sum;

	for (i = 0; i < count; i++) {
		rgb[3 * i] = RED(img.pixels[i]);
		rgb[3 * i + 1] = GREEN(img.pixels[i]);
		rgb[3 * i + 2] = BLUE(img.pixels[i]);
	}
	blurPass(rgb, tmp, img.height, 3 * img.width, img.width, 3, weights, radius);
	blurPass(tmp, rgb, img.width, 3, img.height, 3 * img.width, weights, radius);
	for (i = 0; i < count; i++)
		img.pixels[i] = RGB(rgb[3 * i], rgb[3 * i + 1], rgb[3 * i + 2]);
	free(weights);
	free(rgb);
	free(tmp);
	return writeImage(env, image, &img);
}

/* m/30 of the way from a to b, rounded. */
static int mix(int a, int b, int m) {
	return a + ((b - a) * m + (b > a ? 15 : -15)) / 30;
}

/*
 * Blends the sharp A with its blurred copy B into Result: mode 0 leaves A, 30 gives B, and the
 * strengths between mix them in that proportion. Result may be A or B itself.
 */
JNIEXPORT jint JNICALL Java_com_zenvetec_ContactPhoto_EditImage_combine(JNIEnv *env, jclass cls,
		jobject A, jobject B, jobject result, jint mode) {
	Image a, b;
	jsize i;
	int m = mode < 0 ? 0 : (mode > 30 ? 30 : mode);
	if (readImage(env, A, &a) != 0)
		return 1;
	if (readImage(env, B, &b) != 0) {
		free(a.pixels);
		return 1;
	}
	if (a.width != b.width || a.height != b.height) {
		free(a.pixels);
		free(b.pixels);
		return 2;
	}
	for (i = 0; i < a.width * a.height; i++) {
		jint pa = a.pixels[i], pb = b.pixels[i];
		a.pixels[i] = RGB(mix(RED(pa), RED(pb), m), mix(GREEN(pa), GREEN(pb), m), mix(BLUE(pa), BLUE(pb), m));
	}
	free(b.pixels);
	return writeImage(env, result, &a);
}

/*
 * Stretches the levels to the full range 0..255: the darkest and the brightest half percent of the
 * channel values are clipped, and the range between them is spread linearly.
 */
JNIEXPORT jint JNICALL Java_com_zenvetec_ContactPhoto_EditImage_autoContrast(JNIEnv *env, jclass cls,
		jobject image) {
	Image img;
	long histogram[256] = {0};
	long clip, seen;
	int table[256], lo, hi, v;
	jsize i, count;
	if (readImage(env, image, &img) != 0)
		return 1;
	count = img.width * img.height;
	for (i = 0; i < count; i++) {
		histogram[RED(img.pixels[i])]++;
		histogram[GREEN(img.pixels[i])]++;
		histogram[BLUE(img.pixels[i])]++;
	}
	clip = 3L * count / 200;
	for (lo = 0, seen = histogram[0]; lo < 255 && seen <= clip; seen += histogram[++lo])
		;
	for (hi = 255, seen = histogram[255]; hi > 0 && seen <= clip; seen += histogram[--hi])
		;
	if (hi <= lo) {
		free(img.pixels);
		return 0;
	}
	for (v = 0; v < 256; v++)
		table[v] = clamp(((v - lo) * 255 + (hi - lo) / 2) / (hi - lo));
	return applyTables(env, image, &img, table, table, table);
}

/* One channel's curve: 0 stays 0, 255 stays 255, and from becomes to, linear in between. */
static void morphTable(int table[256], int from, int to) {
	int v;
	from = clamp(from);
	to = clamp(to);
	for (v = 0; v < 256; v++) {
		if (v <= from)
			table[v] = from == 0 ? to : (v * to + from / 2) / from;
		else
			table[v] = to + ((v - from) * (255 - to) + (255 - from) / 2) / (255 - from);
	}
}

/* Moves the colours so that the face colour (rs, gs, bs) becomes the swatch colour (rd, gd, bd). */
JNIEXPORT jint JNICALL Java_com_zenvetec_ContactPhoto_EditImage_morphColors(JNIEnv *env, jclass cls,
		jobject image, jint rs, jint gs, jint bs, jint rd, jint gd, jint bd) {
	Image img;
	int r[256], g[256], b[256];
	if (readImage(env, image, &img) != 0)
		return 1;
	morphTable(r, rs, rd);
	morphTable(g, gs, gd);
	morphTable(b, bs, bd);
	return applyTables(env, image, &img, r, g, b);
}

/* Grey-world colour balance: each channel is scaled so that the three channel means meet. */
JNIEXPORT jint JNICALL Java_com_zenvetec_ContactPhoto_EditImage_processColors(JNIEnv *env, jclass cls,
		jobject image) {
	Image img;
	double mean[3] = {0, 0, 0}, grey;
	int tables[3][256], c, v;
	jsize i, count;
	if (readImage(env, image, &img) != 0)
		return 1;
	count = img.width * img.height;
	for (i = 0; i < count; i++) {
		mean[0] += RED(img.pixels[i]);
		mean[1] += GREEN(img.pixels[i]);
		mean[2] += BLUE(img.pixels[i]);
	}
	grey = (mean[0] + mean[1] + mean[2]) / 3;
	for (c = 0; c < 3; c++)
		for (v = 0; v < 256; v++)
			tables[c][v] = mean[c] > 0 ? clamp((int) (v * grey / mean[c] + 0.5)) : v;
	return applyTables(env, image, &img, tables[0], tables[1], tables[2]);
}
