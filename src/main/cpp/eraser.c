/*
 * Native library "eraser": the pixel passes of EraserActivity (flood fill, watershed) and
 * FeatherActivity (spike removal, 1px clip, smoothing).
 * Pixels are Android ARGB ints (0xAARRGGBB), row-major, width by height; a cleared pixel is 0.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define ALPHA(c) (((uint32_t) (c)) >> 24)
#define CHANNEL(c, shift) ((int) ((((uint32_t) (c)) >> (shift)) & 0xFF))

enum { UNLABELED = 0, KEEP = 1, REMOVE = 2 };

/* The largest difference of the red, green and blue channels. */
static int color_distance(jint a, jint b) {
    int max = 0;
    for (int shift = 0; shift <= 16; shift += 8) {
        int d = abs(CHANNEL(a, shift) - CHANNEL(b, shift));
        if (d > max) max = d;
    }
    return max;
}

/* Up to four 4-neighbours of index i; returns how many were written to out. */
static int neighbours4(int i, int width, int height, int *out) {
    int x = i % width, y = i / width, n = 0;
    if (x > 0) out[n++] = i - 1;
    if (x < width - 1) out[n++] = i + 1;
    if (y > 0) out[n++] = i - width;
    if (y < height - 1) out[n++] = i + width;
    return n;
}

/*
 * Auto mode: clears the 4-connected region around eraserIndex whose colour is within threshold of
 * that pixel's colour. Cleared pixels stop the fill.
 */
JNIEXPORT void JNICALL
Java_com_ixdator_android_eraser_EraserActivity_nativeFloodFill(JNIEnv *env, jobject thiz, jintArray pixelArray,
                                                               jint width, jint height, jint eraserIndex,
                                                               jint threshold) {
    int size = width * height;
    if (eraserIndex < 0 || eraserIndex >= size) return;
    jint *pixels = (*env)->GetIntArrayElements(env, pixelArray, NULL);
    jint seed = pixels[eraserIndex];
    int *stack = malloc(sizeof(int) * (size_t) size);
    int top = 0, next[4];
    if (ALPHA(seed) != 0 && stack != NULL) {
        pixels[eraserIndex] = 0;
        stack[top++] = eraserIndex;
    }
    while (top > 0) {
        int n = neighbours4(stack[--top], width, height, next);
        for (int k = 0; k < n; k++) {
            jint c = pixels[next[k]];
            if (ALPHA(c) != 0 && color_distance(c, seed) <= threshold) {
                pixels[next[k]] = 0;
                stack[top++] = next[k];
            }
        }
    }
    free(stack);
    (*env)->ReleaseIntArrayElements(env, pixelArray, pixels, 0);
}

/* A binary min-heap of (cost << 34 | label << 32 | index) entries. */
typedef struct {
    uint64_t *items;
    size_t count, capacity;
} Heap;

static int heap_push(Heap *heap, uint64_t item) {
    if (heap->count == heap->capacity) {
        size_t capacity = heap->capacity ? heap->capacity * 2 : 1024;
        uint64_t *items = realloc(heap->items, capacity * sizeof(uint64_t));
        if (items == NULL) return 0;
        heap->items = items;
        heap->capacity = capacity;
    }
    size_t i = heap->count++;
    while (i > 0 && heap->items[(i - 1) / 2] > item) {
        heap->items[i] = heap->items[(i - 1) / 2];
        i = (i - 1) / 2;
    }
    heap->items[i] = item;
    return 1;
}

static uint64_t heap_pop(Heap *heap) {
    uint64_t top = heap->items[0], last = heap->items[--heap->count];
    size_t i = 0;
    for (;;) {
        size_t child = 2 * i + 1;
        if (child >= heap->count) break;
        if (child + 1 < heap->count && heap->items[child + 1] < heap->items[child]) child++;
        if (heap->items[child] >= last) break;
        heap->items[i] = heap->items[child];
        i = child;
    }
    if (heap->count > 0) heap->items[i] = last;
    return top;
}

static int push_neighbours(Heap *heap, const jint *pixels, const uint8_t *labels, int i, int width, int height) {
    int next[4], n = neighbours4(i, width, height, next);
    for (int k = 0; k < n; k++) {
        if (labels[next[k]] != UNLABELED) continue;
        uint64_t cost = (uint64_t) color_distance(pixels[i], pixels[next[k]]);
        if (!heap_push(heap, cost << 34 | (uint64_t) labels[i] << 32 | (uint32_t) next[k])) return 0;
    }
    return 1;
}

/*
 * Extract mode: foreBits marks Keep in blue and Remove in red. Both kinds of marks grow over the
 * picture, cheapest colour step first; every pixel grown from Remove is cleared. Returns false,
 * leaving pixels unchanged, when Keep or Remove marks are missing.
 */
JNIEXPORT jboolean JNICALL
Java_com_ixdator_android_eraser_EraserActivity_nativeWaterShed(JNIEnv *env, jobject thiz, jintArray pixelArray,
                                                               jintArray foreBitsArray, jint width, jint height) {
    int size = width * height, keeps = 0, removes = 0, ok = 1;
    uint8_t *labels = calloc((size_t) size, 1);
    if (labels == NULL) return JNI_FALSE;
    jint *marks = (*env)->GetIntArrayElements(env, foreBitsArray, NULL);
    for (int i = 0; i < size; i++) {
        jint m = marks[i];
        if (ALPHA(m) < 0x80) continue;
        if (CHANNEL(m, 0) > CHANNEL(m, 16)) {
            labels[i] = KEEP;
            keeps++;
        } else if (CHANNEL(m, 16) > CHANNEL(m, 0)) {
            labels[i] = REMOVE;
            removes++;
        }
    }
    (*env)->ReleaseIntArrayElements(env, foreBitsArray, marks, JNI_ABORT);
    if (keeps == 0 || removes == 0) {
        free(labels);
        return JNI_FALSE;
    }

    jint *pixels = (*env)->GetIntArrayElements(env, pixelArray, NULL);
    Heap heap = {NULL, 0, 0};
    for (int i = 0; i < size && ok; i++) {
        if (labels[i] != UNLABELED) ok = push_neighbours(&heap, pixels, labels, i, width, height);
    }
    while (heap.count > 0 && ok) {
        uint64_t item = heap_pop(&heap);
        int i = (int) (item & 0xFFFFFFFFu);
        if (labels[i] != UNLABELED) continue;
        labels[i] = (uint8_t) ((item >> 32) & 3);
        ok = push_neighbours(&heap, pixels, labels, i, width, height);
    }
    if (ok) {
        for (int i = 0; i < size; i++) {
            if (labels[i] == REMOVE) pixels[i] = 0;
        }
    }
    free(heap.items);
    free(labels);
    (*env)->ReleaseIntArrayElements(env, pixelArray, pixels, ok ? 0 : JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Runs one feather pass from srcArray into dstArray. */
static void run_pass(JNIEnv *env, jintArray srcArray, jintArray dstArray, int width, int height,
                     void (*pass)(const jint *src, jint *dst, int width, int height)) {
    jint *src = (*env)->GetIntArrayElements(env, srcArray, NULL);
    jint *dst = (*env)->GetIntArrayElements(env, dstArray, NULL);
    pass(src, dst, width, height);
    (*env)->ReleaseIntArrayElements(env, srcArray, src, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, dstArray, dst, 0);
}

/* dst is src with each non-clear pixel that has at most one non-clear 8-neighbour cleared. */
static void remove_spike(const jint *src, jint *dst, int width, int height) {
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int i = y * width + x, solid = 0;
            dst[i] = src[i];
            if (ALPHA(src[i]) == 0) continue;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx, ny = y + dy;
                    if ((dx || dy) && nx >= 0 && ny >= 0 && nx < width && ny < height
                            && ALPHA(src[ny * width + nx]) != 0) solid++;
                }
            }
            if (solid <= 1) dst[i] = 0;
        }
    }
}

/* dst is src with each non-clear pixel that has a clear 4-neighbour cleared. */
static void clip_1px(const jint *src, jint *dst, int width, int height) {
    int next[4];
    for (int i = 0; i < width * height; i++) {
        dst[i] = src[i];
        int n = neighbours4(i, width, height, next);
        for (int k = 0; k < n; k++) {
            if (ALPHA(src[next[k]]) == 0) dst[i] = 0;
        }
    }
}

/*
 * A clear pixel stays clear in dst; every other pixel keeps src's colour with the mean alpha of its
 * 3x3 neighbourhood within the picture, so a cut's edge fades inward from the object's own colour.
 */
static void smooth(const jint *src, jint *dst, int width, int height) {
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int sum = 0, count = 0, i = y * width + x;
            if (ALPHA(src[i]) == 0) {
                dst[i] = 0;
                continue;
            }
            for (int ny = y - 1; ny <= y + 1; ny++) {
                for (int nx = x - 1; nx <= x + 1; nx++) {
                    if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
                    sum += (int) ALPHA(src[ny * width + nx]);
                    count++;
                }
            }
            dst[i] = (jint) ((uint32_t) (sum / count) << 24 | ((uint32_t) src[i] & 0xFFFFFFu));
        }
    }
}

JNIEXPORT void JNICALL
Java_com_ixdator_android_eraser_FeatherActivity_nativeRemoveSpike(JNIEnv *env, jobject thiz, jintArray src,
                                                                  jintArray dst, jint width, jint height) {
    run_pass(env, src, dst, width, height, remove_spike);
}

JNIEXPORT void JNICALL
Java_com_ixdator_android_eraser_FeatherActivity_nativeClip1Px(JNIEnv *env, jobject thiz, jintArray src,
                                                              jintArray dst, jint width, jint height) {
    run_pass(env, src, dst, width, height, clip_1px);
}

JNIEXPORT void JNICALL
Java_com_ixdator_android_eraser_FeatherActivity_nativeSmooth(JNIEnv *env, jobject thiz, jintArray src,
                                                             jintArray dst, jint width, jint height) {
    run_pass(env, src, dst, width, height, smooth);
}
