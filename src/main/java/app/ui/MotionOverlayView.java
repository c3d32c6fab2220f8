/*
 * Full-size frame that stacks two drawing layers and supplies them with shared projection and
 * colour state. Geographic spots become pixels relative to a camera spot. Longitude is mapped
 * linearly at 10 dp per degree with wrap-around, and latitude through a Mercator projection. Both
 * are anchored at an on-screen camera position that defaults to a fraction of the view size.
 * Colours depend on the theme current at construction and are final afterwards. drawArc builds the
 * curved path between two spots from these projections.
 */
package app.ui;

import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talvenia.app.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class MotionOverlayView extends FrameLayout {
    public final HashingState motion;
    public final float density;
    public final BitField landGrid;
    public float cameraX;
    public float cameraY;
    public float fadeStartY;
    public float fadeEndY;
    public float pivot;
    public final int primaryColor;
    public final float glowAlpha;
    public final int accentColor;
    public final int backgroundColor;
    public final int fillColor;
    public final int strokeColor;
    public final TrafficGraphView skyLayer;
    public final DotTrailView groundLayer;

    public MotionOverlayView(MainActivity activity, HashingState motion) {
        super(activity);
        Intrinsics.checkNotNullParameter(motion, "motion");
        this.motion = motion;
        // Pixels per dp, used by xOf and yOf to convert dp offsets into pixels.
        this.density = activity.getResources().getDisplayMetrics().density;
        boolean isDark = VpnUtils.currentTheme == VpnUtils.darkTheme;
        this.landGrid = EndpointHelper.landLoader.loadLandData(activity);
        // NaN marks an unset override, so cameraX() and yOf() fall back to size-based defaults.
        this.cameraX = Float.NaN;
        this.cameraY = Float.NaN;
        this.fadeStartY = Float.NaN;
        this.fadeEndY = Float.NaN;
        this.pivot = Float.NaN;
        // isDark picks between paired colour and alpha values here. Theme colours are read only
        // once, in this constructor.
        this.primaryColor = isDark ? -8415786 : -12952587;
        this.glowAlpha = isDark ? 0.42f : 0.24f;
        this.accentColor = isDark ? -543417 : -3044864;
        Theme theme = VpnUtils.currentTheme;
        this.backgroundColor = theme.backgroundColor;
        int fill = theme.trackColor;
        float alpha = 0.9f * 255;
        // Keeps the theme colour's RGB bits and replaces its alpha with round(0.9 × 255) = 230.
        this.fillColor = fill & 0xffffff | MathKt.roundToInt(alpha) << 24;
        this.strokeColor = VpnUtils.currentTheme.border & 0xffffff | MathKt.roundToInt(alpha) << 24;
        // The sky layer is added first, so the ground layer draws on top of it.
        this.skyLayer = new TrafficGraphView(this, activity);
        this.groundLayer = new DotTrailView(this, activity);
        // Hides the overlay and both layers from accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        addView(this.skyLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(this.groundLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static final void drawArc(MotionOverlayView motionOverlayView, Path path, MapSpot from, MapSpot to, MapSpot camera) {
        float fromX = motionOverlayView.xOf(from, camera);
        float fromY = motionOverlayView.yOf(from, camera);
        float toX = motionOverlayView.xOf(to, camera);
        float toY = motionOverlayView.yOf(to, camera);
        double d = fromX;
        double d2 = fromY;
        double d3 = toX;
        double d4 = toY;
        double dx = d3 - d;
        double dy = d4 - d2;
        // Example: from (0,0) to (100,0) pixels gives distance 100 and a control point at (50,
        // −32). The curve's midpoint then sits 16 px above the straight line.
        double distance = Math.sqrt(dy * dy + dx * dx);
        double two = 2;
        path.reset();
        path.moveTo(fromX, fromY);
        // Control point lifted above the midpoint so the arc bows upwards.
        path.quadTo((float) ((d + d3) / two), (float) ((d2 + d4) / two - distance * 0.32), toX, toY);
    }

    /**
     * Camera's on-screen x in pixels: the override when set, otherwise 62% of the width. For
     * example, a width of 1000 gives 620.
     */
    public final float cameraX() {
        if (Float.isNaN(this.cameraX)) {
            return getWidth() * 0.62f;
        }
        return this.cameraX;
    }

    public final float xOf(MapSpot spot, MapSpot camera) {
        double cameraX = cameraX();
        float density = this.density;
        Intrinsics.checkNotNullParameter(spot, "spot");
        Intrinsics.checkNotNullParameter(camera, "camera");
        // Wraps the longitude difference into [−180, 180): add 180, take the remainder (Java keeps
        // its sign), add 360 if negative, then subtract 180. Example: spot 170 and camera −170
        // give 340 + 180 = 520, then 160, then −20, so the spot is drawn 20° to the left rather
        // than 340° to the right.
        double lonDelta = (spot.lon - camera.lon + 180.0) % 360.0;
        // Uses 10 dp per degree, shifted by the camera's x in dp, then converted to pixels.
        return (float) (((lonDelta < 0.0 ? lonDelta + 360.0 : lonDelta) - 180.0) * 10.0 + cameraX / density) * density;
    }

    public final float yOf(MapSpot spot, MapSpot camera) {
        // Camera's on-screen y: the override when set, otherwise 45% of the height.
        double centerY = Float.isNaN(this.cameraY) ? getHeight() * 0.45f : this.cameraY;
        float density = this.density;
        Intrinsics.checkNotNullParameter(spot, "spot");
        Intrinsics.checkNotNullParameter(camera, "camera");
        // Both latitudes are clamped to ±80°, since the projected value grows without bound
        // towards the poles. A spot at the camera's latitude lands exactly at centerY, and higher
        // latitudes move up the screen.
        double spotLat = Math.toRadians(RangesKt.coerceIn(spot.lat, -80.0, 80.0));
        double two = 2;
        // Mercator projection of both latitudes, in degrees.
        return (float) (centerY / density - (Math.log(Math.tan(spotLat / two + 0.7853981633974483)) * 572.9577951308232
                - Math.log(Math.tan(Math.toRadians(RangesKt.coerceIn(camera.lat, -80.0, 80.0)) / two + 0.7853981633974483))
                * 572.9577951308232)) * density;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Height is taken only from an EXACTLY spec. Any other mode yields 0.
        int height = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY ? View.MeasureSpec.getSize(heightMeasureSpec) : 0;
        setMeasuredDimension(width, height);
        // Children are forced to exactly this view's size, whatever their own layout params
        // request.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            getChildAt(index).measure(widthSpec, heightSpec);
        }
    }
}
