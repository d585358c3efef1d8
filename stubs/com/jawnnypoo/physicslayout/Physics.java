/*
 * PhysicsFrameLayout forwards layout passes and touches here, and each wake() restarts a chain of
 * frame messages. Each step() first syncs bodies with the current children, then moves them,
 * resolves overlaps, clamps them inside and writes translation and rotation back to the views, so
 * a layout change shows up by the next step.
 */
package com.jawnnypoo.physicslayout;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for Physics of John Carlson's PhysicsLayout (com.jawnnypoo.physicslayout), which no
 * registry reached here serves; the real one runs a Box2D world. This one is a small 2-D
 * simulation of its own: each laid-out child of the layout is a round body (its diameter the
 * shorter side of the view) that falls under gravity, bounces off the layout's edges and off the
 * other bodies, and rolls (the view turns) as it moves. Bodies move the views by translation, one
 * step per 16 ms message on the main looper (not Choreographer frames, whose callbacks advance
 * Robolectric's clock on their own and so would never let a test's idle() return); the
 * simulation sleeps once everything is at rest, or at the latest 8 s after it was last woken
 * (by layout, a touch or an impulse), leaving the bodies where they are. With fling
 * enabled a finger can grab a body, drag it and throw it. The listeners hear grabs and releases,
 * and the start and end of each contact between two children (by view id).
 */
public class Physics {

    /**
     * Told when a finger grabs a child and when it lets go.
     */
    public interface OnFlingListener {

        void onGrabbed(View grabbedView);

        void onReleased(View releasedView);
    }

    /**
     * Told when two children start and stop touching, by their view ids.
     */
    public interface OnCollisionListener {

        void onCollisionEntered(int viewIdA, int viewIdB);

        void onCollisionExited(int viewIdA, int viewIdB);
    }

    private static final float GRAVITY_METERS = 9.8f;
    /** Screen dp that stand for one metre. */
    private static final float DP_PER_METER = 50f;
    private static final float RESTITUTION = 0.3f;
    private static final float MAX_STEP_SECONDS = 1f / 30f;
    private static final float IMPULSE_METERS_PER_SECOND = 8f;
    /** Frames with every body slower than the rest speed before the simulation sleeps. */
    private static final int FRAMES_TO_SLEEP = 30;
    private static final long FRAME_MS = 16;
    private static final long MAX_AWAKE_MS = 8000;

    private final ViewGroup layout;
    private final float pixelsPerMeter;
    private final Map<View, Body> bodies = new IdentityHashMap<>();
    /** Pairs of bodies in contact at the last step, with their view ids. */
    private final Map<Long, int[]> contacts = new HashMap<>();
    private final Random random = new Random();

    private boolean physicsEnabled = true;
    private boolean flingEnabled;
    private OnFlingListener onFlingListener;
    private OnCollisionListener onCollisionListener;

    private Body grabbed;
    private float grabOffsetX;
    private float grabOffsetY;
    private float lastTouchX;
    private float lastTouchY;
    private long lastTouchTime;

    private boolean running;
    private long lastFrameTime;
    private long wakeTime;
    private int restingFrames;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };

    public Physics(ViewGroup layout) {
        this.layout = layout;
        this.pixelsPerMeter = DP_PER_METER * layout.getResources().getDisplayMetrics().density;
    }

    public void enablePhysics() {
        physicsEnabled = true;
        wake();
    }

    public void enableFling() {
        flingEnabled = true;
    }

    /**
     * Sends every body off in a random direction, spinning.
     */
    public void giveRandomImpulse() {
        syncBodies();
        float speed = IMPULSE_METERS_PER_SECOND * pixelsPerMeter;
        for (Body body : bodies.values()) {
            body.vx = (random.nextFloat() * 2f - 1f) * speed;
            body.vy = (random.nextFloat() * 2f - 1f) * speed;
        }
        wake();
    }

    public void setOnFlingListener(OnFlingListener onFlingListener) {
        this.onFlingListener = onFlingListener;
    }

    public void setOnCollisionListener(OnCollisionListener onCollisionListener) {
        this.onCollisionListener = onCollisionListener;
    }

    /**
     * Called by the layout after each layout pass: new children become bodies.
     */
    void onLayout() {
        wake();
    }

    boolean onInterceptTouchEvent(MotionEvent event) {
        if (!flingEnabled || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        return grab(event);
    }

    boolean onTouchEvent(MotionEvent event) {
        if (!flingEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return grabbed != null || grab(event);
            case MotionEvent.ACTION_MOVE:
                if (grabbed == null) {
                    return false;
                }
                drag(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (grabbed == null) {
                    return false;
                }
                drag(event);
                release();
                return true;
            default:
                return grabbed != null;
        }
    }

    private boolean grab(MotionEvent event) {
        release();
        syncBodies();
        float x = event.getX();
        float y = event.getY();
        Body hit = null;
        for (int i = layout.getChildCount() - 1; i >= 0 && hit == null; i--) {
            Body body = bodies.get(layout.getChildAt(i));
            if (body != null && distance(body.x - x, body.y - y) <= body.radius) {
                hit = body;
            }
        }
        if (hit == null) {
            return false;
        }
        grabbed = hit;
        grabOffsetX = hit.x - x;
        grabOffsetY = hit.y - y;
        lastTouchX = x;
        lastTouchY = y;
        lastTouchTime = event.getEventTime();
        hit.vx = 0f;
        hit.vy = 0f;
        if (onFlingListener != null) {
            onFlingListener.onGrabbed(hit.view);
        }
        wake();
        return true;
    }

    private void drag(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float seconds = (event.getEventTime() - lastTouchTime) / 1000f;
        if (seconds > 0f) {
            grabbed.vx = (x - lastTouchX) / seconds;
            grabbed.vy = (y - lastTouchY) / seconds;
        }
        grabbed.x = x + grabOffsetX;
        grabbed.y = y + grabOffsetY;
        lastTouchX = x;
        lastTouchY = y;
        lastTouchTime = event.getEventTime();
        wake();
    }

    private void release() {
        if (grabbed == null) {
            return;
        }
        Body released = grabbed;
        grabbed = null;
        if (onFlingListener != null) {
            onFlingListener.onReleased(released.view);
        }
        wake();
    }

    private void wake() {
        restingFrames = 0;
        wakeTime = SystemClock.uptimeMillis();
        if (!running) {
            running = true;
            lastFrameTime = wakeTime;
            layout.postDelayed(frame, FRAME_MS);
        }
    }

    /**
     * Makes bodies of newly laid-out children and forgets those of removed ones.
     */
    private void syncBodies() {
        Iterator<Map.Entry<View, Body>> entries = bodies.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<View, Body> entry = entries.next();
            if (entry.getKey().getParent() != layout) {
                if (entry.getValue() == grabbed) {
                    grabbed = null;
                }
                entries.remove();
            }
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (!bodies.containsKey(child) && child.getWidth() > 0 && child.getHeight() > 0) {
                bodies.put(child, new Body(child));
            }
        }
    }

    private void step() {
        long now = SystemClock.uptimeMillis();
        // Steps use elapsed uptime capped at 1/30 s, so a message 100 ms late moves bodies only as
        // far as 33 ms would. A clock that has not advanced gives 0, which skips motion but still
        // shows the bodies and counts rest.
        float seconds = Math.min(MAX_STEP_SECONDS, Math.max(0, now - lastFrameTime) / 1000f);
        lastFrameTime = now;
        syncBodies();
        if (physicsEnabled && seconds > 0f) {
            move(seconds);
            collide();
            for (Body body : bodies.values()) {
                keepInside(body);
            }
        }
        boolean resting = grabbed == null;
        float restSpeed = 0.05f * pixelsPerMeter;
        for (Body body : bodies.values()) {
            body.show();
            if (distance(body.vx, body.vy) > restSpeed) {
                resting = false;
            }
        }
        restingFrames = resting ? restingFrames + 1 : 0;
        if (restingFrames < FRAMES_TO_SLEEP && now - wakeTime < MAX_AWAKE_MS
                && layout.getWindowToken() != null) {
            layout.postDelayed(frame, FRAME_MS);
        } else {
            running = false;
        }
    }

    private void move(float seconds) {
        float gravity = GRAVITY_METERS * pixelsPerMeter;
        float width = layout.getWidth();
        float height = layout.getHeight();
        for (Body body : bodies.values()) {
            if (body == grabbed) {
                continue;
            }
            body.vy += gravity * seconds;
            body.x += body.vx * seconds;
            body.y += body.vy * seconds;
            if (body.x - body.radius < 0f) {
                body.x = body.radius;
                body.vx = Math.abs(body.vx) * RESTITUTION;
            } else if (body.x + body.radius > width) {
                body.x = width - body.radius;
                body.vx = -Math.abs(body.vx) * RESTITUTION;
            }
            if (body.y - body.radius < 0f) {
                body.y = body.radius;
                body.vy = Math.abs(body.vy) * RESTITUTION;
            } else if (body.y + body.radius > height) {
                body.y = height - body.radius;
                body.vy = -Math.abs(body.vy) * RESTITUTION;
                // Rolling on the floor, with some friction.
                body.vx *= 0.98f;
                // Box2D would derive spin from contact friction; here a body on the floor takes
                // the spin of rolling without slipping, e.g. vx 100 px/s on a 50 px radius gives 2
                // rad/s, about 115 degrees a second.
                body.spin = body.vx / body.radius;
            }
            body.angle += (float) Math.toDegrees(body.spin * seconds);
        }
    }

    /**
     * Puts a body that a collision pushed through an edge back inside.
     */
    private void keepInside(Body body) {
        body.x = Math.max(body.radius, Math.min(layout.getWidth() - body.radius, body.x));
        body.y = Math.max(body.radius, Math.min(layout.getHeight() - body.radius, body.y));
    }

    /**
     * Pushes overlapping bodies apart, exchanges their speed along the line between them and
     * tells the collision listener of contacts that began or ended.
     */
    private void collide() {
        List<Body> list = new ArrayList<>(bodies.values());
        Map<Long, int[]> touching = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            for (int j = i + 1; j < list.size(); j++) {
                Body a = list.get(i);
                Body b = list.get(j);
                float dx = b.x - a.x;
                float dy = b.y - a.y;
                float dist = distance(dx, dy);
                float reach = a.radius + b.radius;
                // Pairs within 1 px of touching still count as a contact, so bodies resting
                // against each other do not flicker between entered and exited; only true overlap
                // is pushed apart below.
                if (dist > reach + 1f) {
                    continue;
                }
                int hashA = System.identityHashCode(a.view);
                int hashB = System.identityHashCode(b.view);
                // The smaller identity hash goes in the high half, so a pair gives the same key
                // whichever body comes first.
                long key = ((long) Math.min(hashA, hashB) << 32) ^ (Math.max(hashA, hashB) & 0xffffffffL);
                touching.put(key, new int[]{a.view.getId(), b.view.getId()});
                if (dist >= reach) {
                    continue;
                }
                float nx = dist > 0f ? dx / dist : 0f;
                float ny = dist > 0f ? dy / dist : 1f;
                float overlap = reach - dist;
                // A grabbed body is pushed by nothing and takes no impulse, so the other body
                // moves the whole overlap, as if off a wall.
                float shareA = a == grabbed ? 0f : b == grabbed ? 1f : 0.5f;
                a.x -= nx * overlap * shareA;
                a.y -= ny * overlap * shareA;
                b.x += nx * overlap * (1f - shareA);
                b.y += ny * overlap * (1f - shareA);
                float closing = (a.vx - b.vx) * nx + (a.vy - b.vy) * ny;
                if (closing > 0f) {
                    // Every body counts as the same mass whatever its size, unlike Box2D, whose
                    // mass follows area and density: the closing speed times 1.3 is shared in
                    // halves, e.g. 10 px/s closing gives each body 6.5 px/s.
                    float impulse = closing * (1f + RESTITUTION) / 2f;
                    if (a != grabbed) {
                        a.vx -= impulse * nx;
                        a.vy -= impulse * ny;
                    }
                    if (b != grabbed) {
                        b.vx += impulse * nx;
                        b.vy += impulse * ny;
                    }
                    // Rubbing sets both spinning.
                    float tangent = (a.vx - b.vx) * -ny + (a.vy - b.vy) * nx;
                    a.spin += tangent / a.radius / 4f;
                    b.spin -= tangent / b.radius / 4f;
                }
            }
        }
        for (Map.Entry<Long, int[]> contact : touching.entrySet()) {
            if (!contacts.containsKey(contact.getKey()) && onCollisionListener != null) {
                onCollisionListener.onCollisionEntered(contact.getValue()[0], contact.getValue()[1]);
            }
        }
        for (Map.Entry<Long, int[]> contact : contacts.entrySet()) {
            if (!touching.containsKey(contact.getKey()) && onCollisionListener != null) {
                onCollisionListener.onCollisionExited(contact.getValue()[0], contact.getValue()[1]);
            }
        }
        contacts.clear();
        contacts.putAll(touching);
    }

    private static float distance(float dx, float dy) {
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * A round body for one child; x and y are its centre in the layout.
     */
    private static final class Body {

        final View view;
        final float radius;
        float x;
        float y;
        float vx;
        float vy;
        float spin;
        float angle;
        float shownAngle;

        Body(View view) {
            this.view = view;
            this.radius = Math.min(view.getWidth(), view.getHeight()) / 2f;
            this.x = view.getLeft() + view.getTranslationX() + view.getWidth() / 2f;
            this.y = view.getTop() + view.getTranslationY() + view.getHeight() / 2f;
            this.angle = view.getRotation();
            this.shownAngle = angle;
        }

        /**
         * A turn that someone else gave the view (the app may straighten a child) holds, and
         * stops the spin.
         */
        void adoptRotation() {
            if (view.getRotation() != shownAngle) {
                angle = view.getRotation();
                spin = 0f;
            }
        }

        void show() {
            adoptRotation();
            view.setTranslationX(x - view.getLeft() - view.getWidth() / 2f);
            view.setTranslationY(y - view.getTop() - view.getHeight() / 2f);
            view.setRotation(angle);
            shownAngle = view.getRotation();
        }
    }
}
