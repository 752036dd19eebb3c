/*
 * Stand-in for the native library norderia-ionroad-jni, the vision engine behind DetectorService.
 * The engine itself cannot be had; this plain C replacement does the simple jobs for real on the
 * NV21 preview frame (RGB conversion, the half-size snapshot, the dark-frame test) and stands in
 * for the analysis with a small deterministic reading of the frame's luminance:
 *   - horizon: the row with the sharpest change of row brightness,
 *   - car ahead: a run of rows whose centre third is much darker than its sides, below the horizon;
 *     its distance follows from the camera height and the rows between the horizon and its bottom,
 *   - time to collision: the distance over the closing speed since the previous frame,
 *   - lane: the bright markings of the nearest road rows, their left and right columns, and the
 *     lane's centre (its offset against the frame's centre, and the column it runs towards).
 * Check is the integrity check of the real library. This stand-in cannot verify anything, so it
 * refuses every key: it never answers 7090, the value that lets tracking start.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define STATE_SIZE 12
#define CAMERA_HEIGHT 1.2f        /* metres above the road */
#define VERTICAL_FOV 37.8f        /* degrees, as DebugLogger.verticalFovDegrees */
#define DEBUG_SCALE 0.8f          /* the 800x600 path works at 640x480, as DebugLogger.previewScale */
#define PI 3.14159265f

/* Kept between AnalyzeImage calls and freed by Finalize. */
struct context {
	float distance;               /* metres to the car ahead on the previous frame, 0 = none */
	int rows;
	float *row_mean;
};

static struct context *ctx;

static int luma(const unsigned char *f, int w, int h, int x, int y, int flip)
{
	if (flip) {
		x = w - 1 - x;
		y = h - 1 - y;
	}
	return f[y * w + x];
}

static jint to_argb(const unsigned char *f, int w, int h, int x, int y)
{
	const unsigned char *vu = f + w * h + (y / 2) * w + (x & ~1);
	int c = f[y * w + x] - 16, d = vu[1] - 128, e = vu[0] - 128;
	int r = (298 * c + 409 * e + 128) >> 8;
	int g = (298 * c - 100 * d - 208 * e + 128) >> 8;
	int b = (298 * c + 516 * d + 128) >> 8;

	r = r < 0 ? 0 : r > 255 ? 255 : r;
	g = g < 0 ? 0 : g > 255 ? 255 : g;
	b = b < 0 ? 0 : b > 255 ? 255 : b;
	return (jint)(0xff000000u | (unsigned)r << 16 | (unsigned)g << 8 | (unsigned)b);
}

JNIEXPORT jint JNICALL Java_com_norderia_iOnRoad_service_DetectorService_Check(JNIEnv *env, jclass cls, jint key)
{
	(void)env; (void)cls; (void)key;
	return 0;
}

/* Full frame to ARGB; the 800x600 (debug) path is scaled to 640x480, and right_to_left turns the
 * picture 180 degrees for a display mounted the opposite way. */
JNIEXPORT void JNICALL Java_com_norderia_iOnRoad_service_DetectorService_YUVtoRGB(JNIEnv *env, jclass cls, jbyteArray image, jint w, jint h, jintArray pixels, jboolean debug, jboolean right_to_left)
{
	int ow = debug ? (int)(w * DEBUG_SCALE) : w, oh = debug ? (int)(h * DEBUG_SCALE) : h;
	unsigned char *f;
	jint *out;
	int x, y;

	(void)cls;
	if ((*env)->GetArrayLength(env, pixels) < ow * oh || (*env)->GetArrayLength(env, image) < w * h * 3 / 2)
		return;
	f = (unsigned char *)(*env)->GetByteArrayElements(env, image, NULL);
	out = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (y = 0; y < oh; y++) {
		for (x = 0; x < ow; x++) {
			int sx = x * w / ow, sy = y * h / oh;
			if (right_to_left) {
				sx = w - 1 - sx;
				sy = h - 1 - sy;
			}
			out[y * ow + x] = to_argb(f, w, h, sx, sy);
		}
	}
	(*env)->ReleaseIntArrayElements(env, pixels, out, 0);
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *)f, JNI_ABORT);
}

/* Half the working size in each direction, each pixel the average of a 2x2 block. adjust_contrast
 * stretches the frame's luminance range to 0..255. */
JNIEXPORT void JNICALL Java_com_norderia_iOnRoad_service_DetectorService_CreateSnapshot(JNIEnv *env, jclass cls, jbyteArray image, jint w, jint h, jintArray pixels, jboolean debug, jboolean adjust_contrast)
{
	int ow = (debug ? (int)(w * DEBUG_SCALE) : w) / 2, oh = (debug ? (int)(h * DEBUG_SCALE) : h) / 2;
	int lo = 0, hi = 255, x, y, i;
	unsigned char *f;
	jint *out;

	(void)cls;
	if ((*env)->GetArrayLength(env, pixels) < ow * oh || (*env)->GetArrayLength(env, image) < w * h * 3 / 2)
		return;
	f = (unsigned char *)(*env)->GetByteArrayElements(env, image, NULL);
	out = (*env)->GetIntArrayElements(env, pixels, NULL);
	if (adjust_contrast) {
		lo = 255;
		hi = 0;
		for (i = 0; i < w * h; i++) {
			lo = f[i] < lo ? f[i] : lo;
			hi = f[i] > hi ? f[i] : hi;
		}
		if (hi <= lo)
			hi = lo + 1;
	}
	for (y = 0; y < oh; y++) {
		for (x = 0; x < ow; x++) {
			int sx = x * w / ow & ~1, sy = y * h / oh & ~1;
			int r = 0, g = 0, b = 0, dx, dy;
			for (dy = 0; dy < 2; dy++) {
				for (dx = 0; dx < 2; dx++) {
					jint p = to_argb(f, w, h, sx + dx, sy + dy);
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
			}
			r = ((r / 4) - lo) * 255 / (hi - lo);
			g = ((g / 4) - lo) * 255 / (hi - lo);
			b = ((b / 4) - lo) * 255 / (hi - lo);
			r = r < 0 ? 0 : r > 255 ? 255 : r;
			g = g < 0 ? 0 : g > 255 ? 255 : g;
			b = b < 0 ? 0 : b > 255 ? 255 : b;
			out[y * ow + x] = (jint)(0xff000000u | (unsigned)r << 16 | (unsigned)g << 8 | (unsigned)b);
		}
	}
	(*env)->ReleaseIntArrayElements(env, pixels, out, 0);
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *)f, JNI_ABORT);
}

/* 1 when the average luminance of every 8th pixel of every 8th row is under 24, else 0. */
JNIEXPORT jint JNICALL Java_com_norderia_iOnRoad_service_DetectorService_IsBlackImage(JNIEnv *env, jclass cls, jbyteArray image, jint w, jint h)
{
	long sum = 0, n = 0;
	unsigned char *f;
	int x, y;

	(void)cls;
	if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, image) < w * h)
		return 0;
	f = (unsigned char *)(*env)->GetByteArrayElements(env, image, NULL);
	for (y = 0; y < h; y += 8) {
		for (x = 0; x < w; x += 8) {
			sum += f[y * w + x];
			n++;
		}
	}
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *)f, JNI_ABORT);
	return sum < 24 * n ? 1 : 0;
}

/*
 * state is DetectorState's 12 floats: 0 active, 1 distance to the car ahead in metres
 * (smoothedSpeed), 2 time to collision in seconds (heading), 3 camera pitch in degrees, 4 the
 * column the lane runs towards (bestFix), 5 and 8 the lane's left and right columns (lastIndex,
 * thirdIndex) at 7 the nearest road row (secondIndex), 6 the horizon row (peakIndex), 9 rows above
 * the hood to analyse (count, read only), 10 on a collision course (flagged), 11 lane offset (level,
 * -10..10, positive when the car drifts right), as DetectorService and the main screen's LaneView
 * read them. Missing indexes are -1. camera_angle is the service's average frame rate, which
 * turns the change of distance into a closing speed. pixels (null from the service) is not drawn.
 */
JNIEXPORT void JNICALL Java_com_norderia_iOnRoad_service_DetectorService_AnalyzeImage(JNIEnv *env, jclass cls, jbyteArray image, jint w, jint h, jfloat camera_angle, jint car_speed, jint car_accel, jboolean debug, jboolean right_to_left, jintArray pixels, jfloatArray stateArray)
{
	float s[STATE_SIZE], focal = (h / 2.0f) / tanf(VERTICAL_FOV * PI / 360.0f);
	float sum = 0, best = 0;
	int rows, horizon = -1, hz, top = -1, bottom = -1, x, y;
	long sumL = 0, nL = 0, sumR = 0, nR = 0;
	unsigned char *f;

	(void)cls; (void)car_speed; (void)car_accel; (void)pixels;
	if (w < 8 || h < 8 || (*env)->GetArrayLength(env, image) < w * h || (*env)->GetArrayLength(env, stateArray) < STATE_SIZE)
		return;
	(*env)->GetFloatArrayRegion(env, stateArray, 0, STATE_SIZE, s);
	rows = s[9] > 0 ? (int)(s[9] / (debug ? DEBUG_SCALE : 1.0f)) : h;
	rows = rows > h ? h : rows < 8 ? 8 : rows;
	if (ctx == NULL)
		ctx = calloc(1, sizeof(struct context));
	if (ctx->rows < h) {
		free(ctx->row_mean);
		ctx->row_mean = malloc(h * sizeof(float));
		ctx->rows = h;
	}
	f = (unsigned char *)(*env)->GetByteArrayElements(env, image, NULL);

	for (y = 0; y < rows; y++) {
		long t = 0;
		for (x = 0; x < w; x += 4)
			t += luma(f, w, h, x, y, right_to_left);
		ctx->row_mean[y] = (float)t / ((w + 3) / 4);
		sum += ctx->row_mean[y];
	}
	for (y = h / 6 > 1 ? h / 6 : 1; y < h - h / 6 && y < rows - 1; y++) {
		float d = fabsf(ctx->row_mean[y - 1] - ctx->row_mean[y + 1]);
		if (d > best) {
			best = d;
			horizon = y;
		}
	}
	if (best < 12)
		horizon = -1;
	hz = horizon > 0 ? horizon : s[6] > 0 ? (int)s[6] : h / 2;

	/* The first run of rows below the horizon whose centre third is 30 darker than its sides. */
	for (y = hz + 1; y < rows; y++) {
		long c = 0, e = 0, nc = 0, ne = 0;
		for (x = 0; x < w; x += 2) {
			if (x >= w / 3 && x < 2 * w / 3) {
				c += luma(f, w, h, x, y, right_to_left);
				nc++;
			} else {
				e += luma(f, w, h, x, y, right_to_left);
				ne++;
			}
		}
		if (c * ne + 30 * nc * ne < e * nc) {
			if (top < 0)
				top = y;
			bottom = y;
		} else if (top >= 0) {
			break;
		}
	}
	if (top >= 0 && bottom - top + 1 < 4)
		top = bottom = -1;

	/* Bright markings in the nearest quarter of the analysed road, left and right of the centre. */
	for (y = rows * 3 / 4 > hz + 1 ? rows * 3 / 4 : hz + 1; y < rows; y++) {
		for (x = 0; x < w; x++) {
			if (luma(f, w, h, x, y, right_to_left) >= 200) {
				if (x < w / 2) {
					sumL += x;
					nL++;
				} else {
					sumR += x;
					nR++;
				}
			}
		}
	}

	s[0] = sum / rows >= 24 ? 1 : 0;
	s[3] = atanf((hz - h / 2.0f) / focal) * 180.0f / PI;
	s[6] = (float)horizon;
	s[11] = 0;
	s[4] = (float)(w / 2);
	s[5] = s[7] = s[8] = -1;
	if (nL >= 8 && nR >= 8) {
		float centre = ((float)sumL / nL + (float)sumR / nR) / 2.0f;
		s[11] = roundf((w / 2.0f - centre) * 20.0f / w);
		s[4] = roundf(centre);
		s[5] = roundf((float)sumL / nL);
		s[7] = (float)(rows - 1);
		s[8] = roundf((float)sumR / nR);
	}
	if (top >= 0) {
		float distance = CAMERA_HEIGHT * focal / (bottom - hz), closing = (ctx->distance - distance) * camera_angle;
		s[1] = distance;
		s[2] = ctx->distance > 0 && closing > 0 ? distance / closing : 0;
		ctx->distance = distance;
	} else {
		s[1] = s[2] = 0;
		ctx->distance = 0;
	}
	s[10] = s[2] > 0 ? 1 : 0;

	(*env)->ReleaseByteArrayElements(env, image, (jbyte *)f, JNI_ABORT);
	(*env)->SetFloatArrayRegion(env, stateArray, 0, STATE_SIZE, s);
}

JNIEXPORT void JNICALL Java_com_norderia_iOnRoad_service_DetectorService_Finalize(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
	if (ctx != NULL) {
		free(ctx->row_mean);
		free(ctx);
		ctx = NULL;
	}
}
