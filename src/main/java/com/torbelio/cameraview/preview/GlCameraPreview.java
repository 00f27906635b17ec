/*
 * Shows camera frames in a GLSurfaceView by feeding up to two SurfaceTextures into a
 * GlFilterRenderer, which draws them through the current GlFilter. The inner GlRenderer runs on
 * the GL thread: onSurfaceCreated builds the renderer and input 0, onSurfaceChanged settles the
 * sizes, and onDrawFrame latches the inputs and draws. After drawing it passes the filter's output
 * frame to FrameListeners and reports FPS. UI-side methods share the texture list, rects, filter
 * and renderer with it and send GL work through queueEvent. Drawing waits for startPreview and
 * non-zero view sizes.
 */
package com.torbelio.cameraview.preview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.otaliastudios.opengl.core.Egloo;
import com.otaliastudios.opengl.texture.GlTexture;
import com.torbelio.cameraview.R;
import com.torbelio.cameraview.filters.BeautyLutFilter;
import com.torbelio.cameraview.filter.DefaultFilter;
import com.torbelio.cameraview.filter.GlFilter;
import com.torbelio.cameraview.filter.GlFilterGroup;
import com.torbelio.cameraview.size.AspectRatio;
import com.torbelio.cameraview.internal.GlFilterRenderer;
import com.torbelio.cameraview.log.CameraLog;
import com.torbelio.cameraview.utils.TextureLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlCameraPreview extends CameraPreview implements Preview, FrameListenerRegistry {

    /**
     * GLSurfaceView callbacks that own the GL-side lifecycle. Every method here runs on the GL
     * thread and mutates the outer preview's fields directly.
     */
    public class GlRenderer implements GLSurfaceView.Renderer {
        @Override
        @RendererThread
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A renderer that survives an unchanged context is kept. A new one is built only after
            // releaseResources or onPause has set glRenderer to null.
            if (glRenderer != null) {
                return;
            }
            glRenderer = new GlFilterRenderer(2, false);
            // The LUT texture id is kept in beautyLutId so that setFilter can hand it to a
            // BeautyLutFilter set later.
            beautyLutId = TextureLoader.loadTexture(mContext, "texture/beautyLut_16_16.png");
            if (filter == null) {
                filter = new DefaultFilter();
            } else if (filter instanceof GlFilterGroup) {
                // Only the first BeautyLutFilter in the group receives the LUT id.
                for (GlFilter activeFilter : ((GlFilterGroup) filter).getFilters()) {
                    if (activeFilter instanceof BeautyLutFilter) {
                        ((BeautyLutFilter) activeFilter).setLutId(beautyLutId);
                        break;
                    }
                }
            }
            // Textures from a previous context are released and dropped. Only input 0 is created
            // here; input 1 is created on demand by getOrCreateSurfaceTexture.
            for (SurfaceTexture oldTexture : surfaceTextures) {
                oldTexture.setOnFrameAvailableListener(null);
                oldTexture.release();
            }
            surfaceTextures.clear();
            rects.clear();
            glRenderer.setFilter(filter);
            // PIP mode draws two inputs at once, so the renderer gets 2; every other mode gets 1.
            glRenderer.setDualInput(dualInputMode == DualInputMode.PIP_MODE ? 2 : 1);
            int textureId = glRenderer.getInputTexture(0).getId();
            surfaceTextures.add(new SurfaceTexture(textureId));
            ((GLSurfaceView) getView()).queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (filter.getFrame() == null) {
                        return;
                    }

                    for (FrameListener frameListener : frameListeners) {
                        frameListener.onInputSurfaceReady(filter.getFrame().texture.getId(), glRenderer.isMirrored());
                    }
                }
            });
            // The view renders only when dirty, so each camera frame must call requestRender or
            // nothing would be drawn.
            surfaceTextures.get(0).setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    ((GLSurfaceView) getView()).requestRender();
                }
            });
            // FPS counting restarts with the new surface.
            frameCount = 0;
            fpsStartTime = 0;
        }

        @RendererThread
        public void releaseResources() {
            // Listeners are cleared before release so that no late frame callback requests a
            // render on a released texture.
            for (int i = 0; i < surfaceTextures.size(); i++) {
                surfaceTextures.get(i).setOnFrameAvailableListener(null);
                surfaceTextures.get(i).release();
            }
            surfaceTextures.clear();
            rects.clear();
            if (glRenderer != null) {
                glRenderer.release();
                glRenderer = null;
            }
        }

        @Override
        @RendererThread
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // The first call after creation or destruction goes through setSurfaceSize. Later
            // calls resize only when the size really changed. The filter viewport is refreshed
            // either way.
            if (!surfaceReady) {
                setSurfaceSize(width, height);
                surfaceReady = true;
            }  else if (width != previewWidth || height != previewHeight) {
                changeSurfaceSize(width, height);
            }
            filter.setViewport(previewWidth, previewHeight, outputWidth, outputHeight);
        }

        @Override
        @RendererThread
        public void onDrawFrame(GL10 gl) {
            // While the preview is idle, nothing is drawn and the FPS window is reset, so idle
            // time never counts toward the rate.
            if (!previewStarted || surfaceTextures.size() == 0 || viewWidth <= 0 || viewHeight <= 0) {
                frameCount = 0;
                fpsStartTime = 0;
                return;
            }

            // The FPS window opens on the first drawn frame.
            if (fpsStartTime == 0) {
                fpsStartTime = SystemClock.elapsedRealtime();
            }
            try {
                GLES20.glViewport(0, 0, outputWidth, outputHeight);
                // The transform is edited in place in the array returned by the renderer.
                float[] transform = glRenderer.getSurfaceTransform();
                for (int i = 0; i < surfaceTextures.size(); i++) {
                    // Every input is latched on each draw, but the transform is computed only for
                    // input 0 and only until transformApplied latches true.
                    surfaceTextures.get(i).updateTexImage();
                    if (i > 0 || transformApplied) {
                        continue;
                    }
                    float[] oldTransform = transform.clone();
                    // With two inputs and dual input active, the transform comes from input 1
                    // rather than input 0.
                    if (surfaceTextures.size() > 1 && dualInputActive) {
                        surfaceTextures.get(1).getTransformMatrix(transform);
                    } else {
                        surfaceTextures.get(i).getTransformMatrix(transform);
                    }
                    // The transform is used only once it differs from identity;
                    // until then the previous transform is restored.

                    float[] ident = Egloo.IDENTITY_MATRIX.clone();
                    // Any entry that differs from the identity marks the camera's transform as
                    // real. From then on it is no longer recomputed.
                    for (int k = 0; k < transform.length; k++) {
                        if (ident[k] != transform[k]) {
                            transformApplied = true;
                            break;
                        }
                    }
                    if (transformApplied) {
                        // Handle display rotation.
                        int rotation = displayRotation;
                        // Rotates about the texture centre: translate to (0.5, 0.5), rotate
                        // displayRotation degrees about z, then translate back.
                        if (rotation != 0) {
                            Matrix.translateM(transform, 0, 0.5f, 0.5f, 0);
                            Matrix.rotateM(transform, 0, rotation, 0, 0, 1);
                            Matrix.translateM(transform, 0, -0.5f, -0.5f, 0);
                        }

                        // Apply the crop scale.
                        if (isCropping()) {
                            // Centres the crop. For example, scaleX 0.75 shifts by (1 − 0.75) / 2
                            // = 0.125, so the sampled band is 0.125 to 0.875 of the width.
                            Matrix.translateM(transform, 0, (1 - scaleX) / 2f, (1 - scaleY) / 2f,0);
                            Matrix.scaleM(transform, 0, scaleX, scaleY, 1);
                        }
                    } else {
                        // Restores the pre-query values so an identity result never replaces the
                        // current transform.
                        System.arraycopy(oldTransform, 0, transform, 0, transform.length);
                    }

                }
                if (firstFrame) {
                    firstFrame = false;
                }
                // When a time offset is set, it is subtracted from input 0's timestamp before the
                // frame is drawn.
                glRenderer.drawFrame(timeOffset == 0 ?
                        surfaceTextures.get(0).getTimestamp() :
                        surfaceTextures.get(0).getTimestamp() - timeOffset,
                        displayRotation);

                // Dispatch the frame to the listeners.
                GlFilter.Frame frame = filter.getFrame();
                if (frame != null) {
                    for (FrameListener frameListener : frameListeners) {
                        // Listeners receive input 1's SurfaceTexture when dual input is active
                        // with two inputs, and input 0's otherwise. The filter's output texture
                        // goes with it either way.
                        if (surfaceTextures.size() > 1 && dualInputActive) {
                            frameListener.onFrameAvailable(surfaceTextures.get(1), frame.timestamp,
                                    displayRotation, scaleX, scaleY, frame.texture);
                        } else {
                            frameListener.onFrameAvailable(surfaceTextures.get(0), frame.timestamp,
                                    displayRotation, scaleX, scaleY, frame.texture);
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // A list changed from another thread can make an index go missing. The frame is
                // then skipped and logged, yet it still counts toward FPS.
                CameraLog.error("GlCameraPreview", "onDrawFrame " + e.getLocalizedMessage());
            }

            // Update FPS.
            frameCount++;
            // FPS is reported after at least one second and divided by the input count. For
            // example, 120 frames in 1000 ms with two inputs gives 120 / 2 = 60.
            long delta = SystemClock.elapsedRealtime() - fpsStartTime;
            if (delta >= 1000 && surfaceTextures.size() != 0) {
                long fps = (long) (frameCount * 1000.0 / delta);
                if (fpsListener != null) {
                    fpsListener.onFpsUpdated((int) fps / surfaceTextures.size());
                }
                frameCount = 0;
                fpsStartTime = 0;
            }
        }
    }

    /**
     * False until the first onSurfaceChanged after creation; surface destruction sets it false
     * again.
     */
    private boolean surfaceReady;
    /**
     * Layout rectangle for each input, kept in the same order as surfaceTextures. It is rebuilt by
     * updateLayout and setMode and rotated by advanceRects.
     */
    private final List<RectF> rects = new ArrayList<>();
    private boolean previewStarted;
    /**
     * Index 0 is the main camera input and index 1 is the optional second input. There are never
     * more than two.
     */
    private final List<SurfaceTexture> surfaceTextures = new ArrayList<>();
    private GlFilterRenderer glRenderer;

    /**
     * A copy-on-write set lets the GL thread iterate while other threads add or remove listeners.
     */
    private final Set<FrameListener> frameListeners = new CopyOnWriteArraySet <FrameListener>();

    // Crop scale applied to the preview transform.
    @VisibleForTesting float scaleX = 1F;
    @VisibleForTesting float scaleY = 1F;
    private float filterLevel;
    private GlFilter filter;
    private int beautyLutId = 0;
    /**
     * Latches once the camera's transform differs from identity, and reset clears it.
     */
    private boolean transformApplied;
    private boolean cropping = false;
    private FpsListener fpsListener;
    /**
     * frameCount and fpsStartTime form the current FPS window. A start time of 0 means the window
     * is not open yet.
     */
    private long frameCount = 0;
    private long fpsStartTime = 0;
    private View rootView;

    private boolean firstFrame = true;
    private long timeOffset = 0;
    private final Context mContext;

    public GlCameraPreview(@NonNull Context context, @NonNull ViewGroup parent) {
        super(context, parent);
        this.mContext = context;
        initialized = true;
        previewStarted = false;
        transformApplied = false;
        timeOffset = 0;
        firstFrame = true;
    }

    @NonNull
    @Override
    protected View createView(@NonNull Context context, @NonNull ViewGroup parent) {
        return createGlView(context, parent);
    }

    @NonNull
    protected GLSurfaceView createGlView(@NonNull Context context, @NonNull ViewGroup parent) {
        // The inflated root holds the GLSurfaceView and is what gets added to the parent.
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.cameraview_gl_view, parent, false);
        final GLSurfaceView glView = root.findViewById(R.id.gl_surface_view);
        final GlRenderer renderer = createRenderer();
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
        // Frames are drawn only on requestRender, which the SurfaceTexture frame listeners
        // trigger.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
                                       int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Cleanup is queued because SurfaceTextures and the renderer must be released on
                // the GL thread. surfaceReady is reset so the next onSurfaceChanged sizes from
                // scratch.
                onSurfaceDestroyed();
                // Post cleanup to the GL thread.
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.releaseResources();
                    }
                });
                surfaceReady = false;
            }
        });
        // Added at index 0 so the preview sits beneath the parent's other children.
        parent.addView(root, 0);
        rootView = root;
        return glView;
    }

    @Override
    @NonNull
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((GLSurfaceView) getView()).onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((GLSurfaceView) getView()).onPause();
        // Dropping the renderer here makes the next onSurfaceCreated build a fresh one.
        if (glRenderer != null) {
            glRenderer.release();
            glRenderer = null;
        }
        fpsStartTime = 0;
        frameCount = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        frameListeners.clear();
    }

    @Override
    @NonNull
    public Class<SurfaceTexture> getSurfaceTextureClass() {
        return SurfaceTexture.class;
    }

    @NonNull
    public SurfaceTexture getOrCreateSurfaceTexture(int inputIndex) {
        // Only indices 0 and 1 are accepted, and only while a renderer exists; anything else gives
        // null.
        if (inputIndex >= 2 || inputIndex < 0 || glRenderer == null) {
            return null;
        }

        GlTexture inputTexture = glRenderer.getInputTexture(inputIndex);
        // A missing input is created lazily on the renderer's texture for that index, with the
        // same render trigger as input 0. An existing one is returned as it is.
        if (inputIndex >= surfaceTextures.size()) {
            surfaceTextures.add(new SurfaceTexture(inputTexture.getId()));
            surfaceTextures.get(inputIndex).setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    ((GLSurfaceView) getView()).requestRender();
                }
            });
        }
        return surfaceTextures.get(inputIndex);
    }

    @Override
    public void updateLayout(int displayRotation) {
        super.updateLayout(displayRotation);

        // The rectangles are recomputed from the current view size, input count and mode.
        rects.clear();
        if (surfaceTextures.size() == 0) {
            return;
        }

        if (dualInputMode == DualInputMode.PIP_MODE) {
            int height = getView().getHeight();
            int width = getView().getWidth();
            for (int i = 0; i < surfaceTextures.size(); i++) {
                if (i == 0) {
                    rects.add(new RectF(0, 0, width, height));
                } else {
                    // The PIP inset is a third of each axis, offset from the bottom-right by 2% of
                    // the width on both axes. For a 1080×1920 view that gives left 698.4, top
                    // 1258.4, right 1058.4 and bottom 1898.4.
                    rects.add(new RectF(width - width / 3f - width * 0.02f, height - height / 3f - width * 0.02f, width - width * 0.02f,  height - width * 0.02f));
                }
            }
        } else {
            // Integer division splits the view evenly: a height of 1920 with two inputs gives
            // cells of 960.
            int cellHeight = getView().getHeight() / surfaceTextures.size();
            int width = getView().getWidth();
            // At 90 or 270 degrees the inputs sit side by side in columns; otherwise they are
            // stacked in rows.
            if (this.displayRotation == 90 || this.displayRotation == 270) {
                int height = getView().getHeight();
                int cellWidth = getView().getWidth() / surfaceTextures.size();
                int posX = 0;
                for (int i = 0; i < surfaceTextures.size(); i++) {
                    rects.add(new RectF(posX, 0, posX + cellWidth, height));
                    posX += cellWidth;
                }
            } else {
                int posY = 0;
                for (int i = 0; i < surfaceTextures.size(); i++) {
                    rects.add(new RectF(0, posY, width, posY + cellHeight));
                    posY += cellHeight;
                }
            }
        }
    }

    @Override
    public void releaseSurfaceTexture(int surfaceIndex) {
        // Out-of-range indices are ignored. Removing index 0 shifts input 1 down to index 0.
        if (surfaceIndex >= 2 || surfaceIndex >= surfaceTextures.size() || surfaceIndex < 0) {
            return;
        }

        surfaceTextures.get(surfaceIndex).release();
        surfaceTextures.remove(surfaceIndex);
    }

    @Override
    @NonNull
    public Object getSurfaceTexture(int inputIndex) {
        return getOrCreateSurfaceTexture(inputIndex);
    }

    @Override
    public int getSurfaceTextureCount() {
        return surfaceTextures.size();
    }

    @Override
    public void advanceRects() {
        if (glRenderer != null) {
            // The renderer advances first. The rects then rotate left one slot, so [A, B, C]
            // becomes [B, C, A], and listeners hear that a frame was drawn.
            glRenderer.advance();
            try {
                // Rotate the rects so that each input moves to the next slot.
                if (rects.size() > 0) {
                    RectF rect =  rects.get(0);
                    int i = 0;
                    while (i < rects.size() - 1) {
                        rects.set(i, rects.get(i + 1));
                        i++;
                    }
                    rects.set(i, rect);
                }

                for (FrameListener frameListener : frameListeners) {
                     frameListener.onFrameDrawn();
                }
            } catch (IndexOutOfBoundsException e) {
                logger.warn("inputSurface rect size is 0.");
            }
        }
    }

    @Override
    public RectF getRect(int inputIndex) {
        if (inputIndex < rects.size() && inputIndex >= 0) {
            return rects.get(inputIndex);
        } else {
            // An index with no rectangle falls back to the whole view.
            return new RectF(0, 0, getView().getWidth(), getView().getHeight());
        }
    }

    /**
     * Puts the preview back in its pre-start state. Every SurfaceTexture is detached and released
     * and all layout rects are cleared, so drawing stops until startPreview.
     */
    @Override
    public void reset() {
        firstFrame = true;
        previewStarted = false;
        transformApplied = false;
        if (glRenderer != null) {
            glRenderer.reset();
        }
        int count = surfaceTextures.size();
        // The loop always takes index 0, so each removal shifts the next texture to the front.
        while (count > 0) {
            SurfaceTexture surfaceTexture = surfaceTextures.get(0);
            surfaceTextures.remove(0);
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            count --;
        }
        rects.clear();
    }

    @Override
    public void startPreview() {
        previewStarted = true;
    }

    @Override
    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    @Override
    protected void updateSize(@Nullable final ReadyCallback readyCallback) {
        // Without all four sizes the scale is left unchanged, but the callback still runs.
        if (viewWidth > 0 && viewHeight > 0 && previewWidth > 0 && previewHeight > 0) {
            AspectRatio previewRatio = AspectRatio.of(previewWidth, previewHeight);
            AspectRatio viewRatio = AspectRatio.of(viewWidth, viewHeight);

            // Scale the axis whose aspect ratio overflows the view, then invert to get the crop scale.
            float cropValue;
            // Example: a 16:9 preview (1.778) in a 4:3 view (1.333) gives cropValue 1.333. After
            // inversion scaleX is 0.75 and scaleY stays 1.
            if (previewRatio.getRatio() >= viewRatio.getRatio()) {
                cropValue = previewRatio.getRatio() / viewRatio.getRatio();
                scaleX = cropValue;
                scaleY = 1F;
            } else {
                cropValue = viewRatio.getRatio() / previewRatio.getRatio();
                scaleX = 1F;
                scaleY = cropValue;
            }

            // Scales within 2% count as no scaling. The 1.333 in the example above exceeds 1.02,
            // so needsScale is true.
            needsScale = scaleX > 1.02f || scaleY > 1.02f;
            // Inverting turns the overflow factor into the portion of the texture kept, which
            // onDrawFrame applies as the crop.
            scaleX = 1 / scaleX;
            scaleY = 1 / scaleY;
            ((GLSurfaceView) getView()).requestRender();
        }
        if (readyCallback != null) {
            readyCallback.onReady();
        }
    }

    @Override
    public void addFrameListener(@NonNull final FrameListener frameListener) {
        // Runs on the GL thread since it reads the filter's texture.
        ((GLSurfaceView) getView()).queueEvent(new Runnable() {
            @Override
            public void run() {
                frameListeners.add(frameListener);
                // A late listener is told about the input texture at once if the filter already
                // has a frame, so it does not wait for the next surface creation.
                if (glRenderer != null && filter.getFrame() != null) {
                    frameListener.onInputSurfaceReady(filter.getFrame().texture.getId(), glRenderer.isMirrored());
                }
            }
        });
    }

    @Override
    public void removeFrameListener(@NonNull FrameListener frameListener) {
        frameListeners.remove(frameListener);
    }

    @Override
    public void setFpsListener(@NonNull FpsListener fpsListener) {
        this.fpsListener = fpsListener;
    }

    protected int getInputTextureId() {
        // Returns −1 while no renderer exists.
        return glRenderer != null ? glRenderer.getInputTexture(0).getId() : -1;
    }

    @NonNull
    protected GlRenderer createRenderer() {
        return new GlRenderer();
    }

    @Override
    @NonNull
    public GlFilter getFilter() {
        // While a renderer exists, its filter takes precedence over the stored one.
        if (glRenderer != null) {
            return glRenderer.getFilter();
        }
        return filter;
    }

    @Override
    public void setFilter(@NonNull final GlFilter filter) {
        this.filter = filter;
        // The viewport is set now only if the sizes are known; otherwise onSurfaceChanged or
        // onSizeChanged sets it later.
        if (isSizeKnown()) {
            this.filter.setViewport(previewWidth, previewHeight, outputWidth, outputHeight);
        }
        // A beautyLutId of 0 means the LUT has not been loaded yet. onSurfaceCreated then assigns
        // it instead.
        if (this.filter instanceof GlFilterGroup && beautyLutId != 0) {
            for (GlFilter activeFilter : ((GlFilterGroup) this.filter).getFilters()) {
                if (activeFilter instanceof BeautyLutFilter) {
                    ((BeautyLutFilter) activeFilter).setLutId(beautyLutId);
                    break;
                }
            }
        }

        ((GLSurfaceView) getView()).queueEvent(new Runnable() {
            @Override
            public void run() {
                if (glRenderer != null) {
                    glRenderer.setFilter(GlCameraPreview.this.filter);
                }
            }
        });
    }

    @Override
    public void setFilterLevel(float level) {
        filterLevel = level;
    }

    @Override
    public void setBeauty(final float smoothLevel, final float whitenLevel) {
        GlFilterGroup filterGroup = null;
        // Uses the renderer's filter when there is one, else the stored filter. Without a filter
        // group the call does nothing.
        if (glRenderer != null) {
            GlFilter currentFilter = glRenderer.getFilter();

            if (currentFilter instanceof GlFilterGroup) {
                filterGroup = (GlFilterGroup) currentFilter;
            }
        } else {
            if (filter instanceof GlFilterGroup) {
                filterGroup = (GlFilterGroup) filter;
            }
        }

        if (filterGroup == null) {
            return;
        }
        final GlFilterGroup finalGroup = filterGroup;
        ((GLSurfaceView) getView()).queueEvent(new Runnable() {
            @Override
            public void run() {
                // A smoothLevel of 0 disables beauty entirely, and whitenLevel is then ignored.
                if (smoothLevel == 0) {
                    finalGroup.disableBeauty();
                } else {
                    finalGroup.enableBeauty(mContext);
                    finalGroup.getBeautyFilter().setSmooth(smoothLevel);
                    finalGroup.getBeautyFilter().setWhiten(whitenLevel);
                }
            }
        });
    }

    @Override
    public float getFilterLevel() {
        return filterLevel;
    }

    @Override
    public void setMode(DualInputMode mode) {
        super.setMode(mode);
        // With no inputs yet, only the superclass records the mode; the rects are built later by
        // updateLayout.
        if (surfaceTextures.size() == 0) {
            return;
        }

        rects.clear();
        // Applies the same layout as updateLayout and also tells the renderer how many inputs to
        // draw at once: 2 for PIP, 1 otherwise.
        if (dualInputMode == DualInputMode.PIP_MODE) {
            if (glRenderer != null) {
              glRenderer.setDualInput(2f);
            }
            int height = getView().getHeight();
            int width = getView().getWidth();
            for (int i = 0; i < surfaceTextures.size(); i++) {
                if (i == 0) {
                    rects.add(new RectF(0, 0, width, height));
                } else {
                    rects.add(new RectF(width - width / 3f - width * 0.02f, height - height / 3f - width * 0.02f, width - width * 0.02f, height - width * 0.02f));
                }
            }
        } else {
            if (glRenderer != null) {
               glRenderer.setDualInput(1f);
            }
            if (surfaceTextures.size() == 0) {
                return;
            }
            int cellHeight = getView().getHeight() / surfaceTextures.size();
            int width = getView().getWidth();
            if (displayRotation == 90 || displayRotation == 270) {
                int height = getView().getHeight();
                int cellWidth = getView().getWidth() / surfaceTextures.size();
                int posX = 0;
                for (int i = 0; i < surfaceTextures.size(); i++) {
                    rects.add(new RectF(posX, 0, posX + cellWidth, height));
                    posX += cellWidth;
                }
            } else {
                int posY = 0;
                for (int i = 0; i < surfaceTextures.size(); i++) {
                    rects.add(new RectF(0, posY, width, posY + cellHeight));
                    posY += cellHeight;
                }
            }
        }
    }

    @Override
    public void setZoomLevel(float zoomLevel) {
        super.setZoomLevel(zoomLevel);
        // The value is also stored by the superclass and reaches the renderer only when one
        // exists.
        if (glRenderer != null) {
           glRenderer.setZoomLevel(zoomLevel);
        }
    }

    @Override
    public void setMirror(boolean mirror) {
        super.setMirror(mirror);
        if (glRenderer != null) {
            glRenderer.setMirror(mirror);
        }
    }

    @Override
    public boolean isMirrored() {
        // Reports false while no renderer exists, whatever mirror value the superclass holds.
        return glRenderer != null && glRenderer.isMirrored();
    }

    @Override
    public void onSizeChanged(int viewWidth, int viewHeight) {
        super.onSizeChanged(viewWidth, viewHeight);
        // Keeps the filter viewport in step with the sizes the superclass just recomputed.
        if (filter != null) {
           filter.setViewport(previewWidth, previewHeight, outputWidth, outputHeight);
        }
    }

    @Override
    public boolean supportsFrameCallbacks() {
        return true;
    }

}
