/*
 * A TextView button that shows an icon above its text and paints a pill-shaped count badge over
 * the icon for featured apps the user has not opened yet. The constructor builds the badge, picks
 * an icon, and wires clicks to FeaturedAppActivity and long clicks to a toast of the button's
 * text. It then starts a background thread that fills the shared FeaturedApps list from cached or
 * downloaded JSON and posts updateBadge back to the main thread. A repeating timer swaps the icon
 * while the window has focus. onMeasure places the badge, and draw paints it on top.
 */
package dorbera.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import library.featuredapp.FeaturedAppActivity;
import library.featuredapp.FeaturedApps;
import dorbera.cache.AppHelper;
import dorbera.cache.Http;
import dorbera.library.R;

public final class BadgeButton extends TextView {

    private BadgeDrawable badge;
    /**
     * Bound to the main looper so the loader thread can hand the badge update back to the UI
     * thread.
     */
    private Handler handler = new Handler(getContext().getMainLooper());
    /**
     * Set by onWindowFocusChanged and read by the timer, so the icon only changes while the window
     * is focused.
     */
    private boolean windowFocused = false;
    private CountDownTimer iconTimer;


    public BadgeButton(Context context) {
        this(context, null);
    }

    public BadgeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeButton(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int baseColor = AppHelper.getColor(context, R.color.featured_app_btnBadgeColor);
        final int badgeHeight = context.getResources().getDimensionPixelOffset(R.dimen.featured_app_btnBadgeHeight);

        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        final boolean isApp = context.getResources().getBoolean(R.bool.featured_app_is_app);
        FeaturedApps.setAppMode(isApp);

        // The badge must exist before setIconDrawable below, because that method calls
        // badge.invalidateSelf.
        badge = new BadgeDrawable(badgeHeight, baseColor);
        badge.setBadgeVisible(false);
        // Gives the badge its starting size: one character is at least badgeHeight wide and
        // badgeHeight tall.
        badge.setText("0");

        // Index 1 is the top drawable from the layout attributes; when none is set,
        // setIconDrawable picks a random icon.
        setIconDrawable(getCompoundDrawables()[1]);

        // Every 4 seconds the icon is swapped for a random one while the window has focus;
        // onFinish restarts the timer, which runs while the button is attached to a window.
        iconTimer = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (windowFocused) {
                    setIconDrawable(null);
                }
                // Restarting from onFinish makes the timer repeat until onDetachedFromWindow
                // cancels it.
                start();
            }
        };

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, FeaturedAppActivity.class));
            }
        });
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast toast = Toast.makeText(context, getText(), Toast.LENGTH_SHORT);
                // The offset is 70 density-independent pixels, for example 140 pixels at density
                // 2.
                toast.setGravity(Gravity.TOP, 0, (int) (70 * getResources().getDisplayMetrics().density));
                toast.show();
                return true;
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonData;
                // The download runs only while the shared list is empty, so later buttons reuse
                // apps that were already loaded.
                if (FeaturedApps.apps.size() <= 0) {
                    jsonData = defaultSharedPreferences.getString("sp_last_featured_app_json_data", "");

                    String feedUrl = FeaturedApps.getFeedUrl();
                    // The stored feed version is saved under the feed URL itself as the preference
                    // key.
                    int storedVersion = defaultSharedPreferences.getInt(feedUrl, 0);
                    int version = 0;
                    try {
                        // The response is read as a version number; text that is not a number
                        // leaves the version at 0, so cached JSON is kept.
                        version = Integer.valueOf(Http.getString(feedUrl));
                    } catch (NumberFormatException nfe) {
                        // invalid
                    }

                    // Reloads when nothing is cached or the server version is newer; for example,
                    // a stored version 3 and a fetched version 4 trigger a reload that stores 4.
                    if (TextUtils.isEmpty(jsonData)|| storedVersion < version) {
                        jsonData = FeaturedApps.loadJson();
                        // commit writes synchronously, which is acceptable here because this code
                        // runs on the loader thread.
                        defaultSharedPreferences.edit()
                                .putString("sp_last_featured_app_json_data", jsonData)
                                .putInt(feedUrl, version)
                                .commit();
                    }

                    FeaturedApps.setAppsFromJson(jsonData);
                }

                // updateBadge touches views, so it runs through the main-thread handler rather
                // than on this thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateBadge();
                    }
                });

            }
        }).start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        if (hasWindowFocus) {
            updateBadge();
        }
    }

    private void updateBadge() {
        // A count of 3 shows either "3" or "N", with even odds each time; a count of 0 hides the
        // badge.
        int count = FeaturedApps.countUnclicked(getContext());

        if (count > 0) {
            String badgeText = ""+count;
            // Randomly show "N" instead of the count
            if (new Random().nextInt(2) == 0) {
                badgeText = "N";
            }
            badge.setText(badgeText);
            badge.setBadgeVisible(true);
        } else {
            badge.setText("0");
            badge.setBadgeVisible(false);
        }

        badge.invalidateSelf();
        // The badge has no callback: re-position it for its new size and redraw the button.
        requestLayout();
        invalidate();
    }

    /**
     * A null argument picks one of the ten bundled icons at random; returns this so calls can be
     * chained.
     */
    public BadgeButton setIconDrawable(Drawable iconDrawable) {
        if (iconDrawable == null) {
            int iconIds[] = {
                    R.drawable.featured_app_action_achievement,
                    R.drawable.featured_app_action_bag,
                    R.drawable.featured_app_action_balloon,
                    R.drawable.featured_app_action_game_controller_a,
                    R.drawable.featured_app_action_game_controller_b,
                    R.drawable.featured_app_action_google_play,
                    R.drawable.featured_app_action_heart,
                    R.drawable.featured_app_action_redeem,
                    R.drawable.featured_app_action_store,
                    R.drawable.featured_app_action_store_light,
            };
            iconDrawable = AppHelper.getDrawable(getContext(),
                    iconIds[
                            new Random().nextInt(iconIds.length)
                            ]);
        }
        // setCompoundDrawables lays a drawable out by its bounds, so a drawable with empty bounds
        // gets a size here first.
        if (iconDrawable != null && iconDrawable.getBounds().isEmpty()) {
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicHeight(), iconDrawable.getIntrinsicHeight());
        }
        Drawable[] drawables = getCompoundDrawables();
        // Only the top drawable is replaced; the left, right and bottom drawables are kept.
        setCompoundDrawables(drawables[0], iconDrawable, drawables[2], drawables[3]);
        badge.invalidateSelf();
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The timer runs only while the button is attached, which ties its lifetime to the view.
        iconTimer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        iconTimer.cancel();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        if (getCompoundDrawables()[1] != null) {
            // Centres the badge on the icon's right edge when the icon is centred: a width of 200
            // with a 48-pixel icon gives x 124, and its vertical centre sits at the top padding.
            badge.positionAt(
                    (getCompoundDrawables()[1].getIntrinsicWidth() + measuredWidth) / 2,
                    getPaddingTop(), measuredWidth);
        } else {
            // Without an icon, the badge is placed at the right end of the first text line
            // instead.
            badge.positionAt(
                    (( int ) ( getLayout().getLineWidth(0 )) + measuredWidth) / 2,
                    getPaddingTop(), measuredWidth);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after the TextView content so the badge sits over the icon.
        badge.draw(canvas);
    }

    /**
     * Its corner radius follows its height, making a pill, and it draws its text centred in white;
     * draw does nothing while it is hidden.
     */
    private static class BadgeDrawable extends GradientDrawable {

        private TextPaint textPaint;
        private int size = 0;
        private boolean visible;
        private String text;

        BadgeDrawable(int size, int color) {
            super();
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            setColor(color);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The text fills 80 percent of the badge height.
            textPaint.setTextSize(size * 0.8f);
            this.size = size;
        }

        void positionAt(int cX, int cY, int maxX) {
            Rect b = getBounds();
            // The left edge is kept at least 0.2 × size inside maxX, and the top is clamped at 0;
            // with size 20, width 20, cX 124 and cY 8, the badge lands at (114, 0).
            b.offsetTo(
                    Math.min(cX - b.width() / 2, maxX - b.width() - (int) (size * 0.2f)),
                    Math.max(0, cY - b.height() / 2));
            setBounds(b);
        }

        public void setSize(int width, int height) {
            Rect b = getBounds();
            // Resizes around the current top-left corner, so positionAt must run again after the
            // size changes.
            setBounds(b.left, b.top, b.left + width, b.top + height);
            invalidateSelf();
        }

        public void setText(String text) {
            this.text = text;
            if (TextUtils.isEmpty(this.text)) {
                // Empty text turns the badge into a dot 65 percent of the full size.
                int d = ( int ) ( size * 0.65 );
                setSize(d, d);
            } else {
                // Single characters stay a size × size circle, while wider text grows into a pill;
                // text 30 pixels wide at size 20 gives 38 × 20.
                setSize((int) Math.max(textPaint.measureText(this.text) + (0.4 * size), size), size);
            }
        }

        /**
         * Set whether the badge is drawn. The badge is invalidated
         * when the value changes.
         */
        void setBadgeVisible(boolean visible) {
            final boolean changed = (this.visible != visible);
            this.visible = visible;
            if (changed) {
                invalidateSelf();
            }
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Half the height rounds both ends fully, whatever the width.
            float cornerRadius = getBounds().height() / 2.0f;
            setCornerRadius(cornerRadius);
        }

        @Override
        public void draw(Canvas canvas) {
            if (!visible) {
                return;
            }

            super.draw(canvas);
            if (!TextUtils.isEmpty(text)) {
                // Because ascent is negative, subtracting half of descent plus ascent from the
                // centre puts the baseline where the glyphs appear vertically centred.
                canvas.drawText(
                        text,
                        getBounds().exactCenterX(),
                        getBounds().exactCenterY()
                                - (textPaint.descent() + textPaint.ascent()) / 2,
                        textPaint);
            }

        }
    }

}
