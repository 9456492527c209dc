/*
 * The "detection" library behind Preview's native methods: finds the lane markings, lane changes
 * and the vehicles ahead in the luma plane of one NV21 preview frame of 320x240, and returns them
 * in the int[50] that CDProjectView.updateCoord reads.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "com_fenvalix_cd_Preview.h"

#define W 320
#define H 240
#define TOP (H / 2)		/* markings are looked for from this row down */
#define BRIGHT 60		/* a marking is this much brighter than the lower part's mean */
#define MAX_RUN (W / 8)		/* a wider bright run is not a marking */
#define MIN_ROWS 10		/* a marking must show in this many rows to be found */
#define OFF_LINE 4		/* points further from the first fit are left out of the second */
#define NEAR (W / 10)		/* a lower end this close to the centre column is a lane change */
#define DARK 50			/* a vehicle is this much darker than the road */
#define MIN_AREA 20		/* smaller dark regions are noise */
#define MAX_VEHICLES 10

static int result[50];
static unsigned char *dark;	/* dark pixels between the lines not yet taken into a region */
static int *stack;

JNIEXPORT void JNICALL Java_com_fenvalix_cd_Preview_Detection_1Start(JNIEnv *env, jobject obj)
{
	memset(result, 0, sizeof(result));
	free(dark);
	free(stack);
	dark = malloc(W * H);
	stack = malloc(W * H * sizeof(int));
}

JNIEXPORT void JNICALL Java_com_fenvalix_cd_Preview_Detection_1end(JNIEnv *env, jobject obj)
{
	free(dark);
	free(stack);
	dark = NULL;
	stack = NULL;
}

/*
 * Fits x = a * y + b to the rows' points, then again without the points more than OFF_LINE off
 * the first fit. Writes upper x, upper y, lower x, lower y to ends; returns 0 when too few rows
 * have a point.
 */
static int fit_line(const int *px, double *a, double *b, int *ends)
{
	int pass, y, n = 0, upper = 0, lower = 0;

	for (pass = 0; pass < 2; pass++) {
		double sy = 0, sx = 0, syy = 0, sxy = 0, d;

		n = 0;
		for (y = TOP; y < H; y++) {
			if (px[y] < 0 || (pass && fabs(*a * y + *b - px[y]) > OFF_LINE))
				continue;
			if (n == 0)
				upper = y;
			lower = y;
			sy += y;
			sx += px[y];
			syy += (double) y * y;
			sxy += (double) y * px[y];
			n++;
		}
		if (n < MIN_ROWS)
			return 0;
		d = n * syy - sy * sy;
		*a = (n * sxy - sy * sx) / d;
		*b = (sx - *a * sy) / n;
	}
	ends[0] = (int) lround(*a * upper + *b);
	ends[1] = upper;
	ends[2] = (int) lround(*a * lower + *b);
	ends[3] = lower;
	return 1;
}

/* Takes the dark region at (x, y) out of dark and writes its box to result as vehicle i. */
static int take_region(int x, int y, int i)
{
	int top = 0, area = 0, x0 = x, x1 = x, y0 = y, y1 = y, size;

	stack[top++] = y * W + x;
	dark[y * W + x] = 0;
	while (top > 0) {
		int p = stack[--top], px = p % W, py = p / W, k;
		int next[4] = { px > 0 ? p - 1 : -1, px < W - 1 ? p + 1 : -1,
				py > 0 ? p - W : -1, py < H - 1 ? p + W : -1 };

		area++;
		if (px < x0) x0 = px;
		if (px > x1) x1 = px;
		if (py < y0) y0 = py;
		if (py > y1) y1 = py;
		for (k = 0; k < 4; k++) {
			if (next[k] >= 0 && dark[next[k]]) {
				dark[next[k]] = 0;
				stack[top++] = next[k];
			}
		}
	}
	if (area < MIN_AREA)
		return 0;
	size = (x1 - x0 > y1 - y0 ? x1 - x0 : y1 - y0) + 1;
	result[10 + i] = (x0 + x1) / 2;
	result[20 + i] = (y0 + y1) / 2;
	result[30 + i] = (size + 1) / 2;
	return 1;
}

/* The columns between the left line x = la * y + lb and the right one in row y, inside the frame. */
static void between(int y, double la, double lb, double ra, double rb, int *from, int *to)
{
	*from = la * y + lb < 0 ? 0 : (int) ceil(la * y + lb);
	*to = ra * y + rb > W - 1 ? W - 1 : (int) floor(ra * y + rb);
}

JNIEXPORT void JNICALL Java_com_fenvalix_cd_Preview_Detection_1Processing(JNIEnv *env, jobject obj,
		jbyteArray yuv)
{
	int left[H], right[H], hist[256] = { 0 };
	int x, y, from, to, thr, road, count = 0, found_left, found_right;
	long sum = 0;
	double la = 0, lb = 0, ra = 0, rb = 0;
	unsigned char *luma;

	if (dark == NULL || (*env)->GetArrayLength(env, yuv) < W * H)
		return;
	luma = (unsigned char *) (*env)->GetByteArrayElements(env, yuv, NULL);
	memset(result, 0, sizeof(result));

	for (y = TOP; y < H; y++)
		for (x = 0; x < W; x++)
			sum += luma[y * W + x];
	thr = (int) (sum / ((H - TOP) * W)) + BRIGHT;

	/* In each row, the bright run nearest the centre column on each side. */
	for (y = TOP; y < H; y++) {
		const unsigned char *row = luma + y * W;

		left[y] = right[y] = -1;
		for (x = 0; x < W; x++) {
			int start = x, centre;

			if (row[x] <= thr)
				continue;
			while (x + 1 < W && row[x + 1] > thr)
				x++;
			centre = (start + x) / 2;
			if (x - start + 1 > MAX_RUN)
				continue;
			if (centre < W / 2)
				left[y] = centre;
			else if (right[y] < 0)
				right[y] = centre;
		}
	}
	found_left = fit_line(left, &la, &lb, result + 40);
	found_right = fit_line(right, &ra, &rb, result + 45);
	result[1] = found_left && W / 2 - result[42] < NEAR;
	result[2] = found_right && result[47] - W / 2 < NEAR;
	result[49] = found_left && found_right;

	if (result[49]) {
		/* The road's level is the median of the pixels between the lines in the lower part. */
		int n = 0, half = 0;

		for (y = TOP; y < H; y++)
			for (between(y, la, lb, ra, rb, &from, &to), x = from; x <= to; x++)
				if (luma[y * W + x] <= thr) {
					hist[luma[y * W + x]]++;
					n++;
				}
		for (road = 0; road < 255 && half + hist[road] <= n / 2; road++)
			half += hist[road];

		memset(dark, 0, W * H);
		if (n == 0)
			road = 0;
		for (y = 0; y < H; y++)
			for (between(y, la, lb, ra, rb, &from, &to), x = from; x <= to; x++)
				if (luma[y * W + x] + DARK < road)
					dark[y * W + x] = 1;
		for (y = 0; y < H && count < MAX_VEHICLES; y++)
			for (x = 0; x < W && count < MAX_VEHICLES; x++)
				if (dark[y * W + x])
					count += take_region(x, y, count);
	}
	result[0] = count;
	(*env)->ReleaseByteArrayElements(env, yuv, (jbyte *) luma, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_fenvalix_cd_Preview_Detection_1Return(JNIEnv *env, jobject obj,
		jintArray outbuffer)
{
	jsize n = (*env)->GetArrayLength(env, outbuffer);

	(*env)->SetIntArrayRegion(env, outbuffer, 0, n < 50 ? n : 50, result);
}
