/*
 * Builds the app's views in code: layouts, text, inputs, buttons, list rows, switches, empty
 * states and stroked icons, each sized from dp values converted through the stored Context's
 * display density. Most builders take a parent LinearLayout and append the new view at full width
 * with a bottom margin through add. Grouped-form styling passes between calls through view tags.
 * form tags a page's content "ios-form", and card then tags any card made in such a parent
 * "ios-form-section". heading, field and link change layout when their parent has that tag, so
 * form must run before card for the grouped look.
 */
package cn.welvavio.subscription;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** Shared view builders. */
final class Ui {
  /**
   * Shared palette as ARGB ints; Color.rgb fills in full alpha, so these are opaque like the 0xFF
   * hex constants.
   */
  static final int NAV = Color.rgb(242, 242, 247);
  static final int TEXT = Color.rgb(23, 26, 31);
  static final int ACCENT = 0xFFF05235;
  static final int MUTED = 0xFF8E8E93;
  static final int LINE = Color.rgb(232, 233, 237);
  static final int BG = 0xFFF5F6F8;
  static final int RED = 0xFFFF3B30;

  final Context context;
  Ui(Context context) { this.context = context; }

  /**
   * Converts density-independent pixels to whole pixels by rounding; at density 2.75, dp(16) gives
   * 44 and dp(0.5f) gives round(1.375) = 1.
   */
  int dp(float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  LinearLayout column() {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  LinearLayout row() {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  void pad(View view, int dp) {
    view.setPadding(dp(dp), dp(dp), dp(dp), dp(dp));
  }

  /**
   * Radius is given in dp and converted here, so callers pass 16, not a pixel value.
   */
  GradientDrawable background(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  /**
   * Size is in sp, since setTextSize with one argument uses scaled pixels. For medium text, API 28
   * and later get weight 600 of the default face, and older versions fall back to the
   * sans-serif-medium family.
   */
  TextView text(String value, int size, int color, boolean medium) {
    TextView text = new LoadingTextView(context);
    text.setText(value);
    text.setTextSize(size);
    text.setTextColor(color);
    text.setIncludeFontPadding(false);
    text.setLineSpacing(0, 1);
    if (medium) text.setTypeface(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? Typeface.create(Typeface.DEFAULT, 600, false)
      : Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return text;
  }

  /**
   * Appends child at full width and wrapped height, with bottomDp converted into the bottom margin
   * that spaces stacked items.
   */
  void add(LinearLayout parent, View child, int bottomDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(bottomDp);
    parent.addView(child, params);
  }

  /**
   * Creates a white rounded column and appends it with a 16 dp gap. In a parent tagged by form it
   * gets 16 dp padding, a 28 dp radius and the section tag that heading, field and link look for;
   * elsewhere it gets 18 dp padding and an 18 dp radius.
   */
  LinearLayout card(LinearLayout parent) {
    LinearLayout card = column();
    boolean grouped = "ios-form".equals(parent.getTag());
    pad(card, grouped ? 16 : 18);
    if (grouped) card.setTag("ios-form-section");
    card.setBackground(background(Color.WHITE, grouped ? 28 : 18));
    add(parent, card, 16);
    return card;
  }

  void note(LinearLayout parent, String message) {
    add(parent, text(message, 13, MUTED, false), 12);
  }

  /**
   * In a tagged section whose parent is a LinearLayout, the heading is not put inside the card. It
   * becomes a smaller muted label inserted into the form at the section's current index, so it
   * sits just above the card. Otherwise it is a 17 sp bold title appended inside parent.
   */
  void heading(LinearLayout parent, String value) {
    if ("ios-form-section".equals(parent.getTag())
      && parent.getParent() instanceof LinearLayout) {
      LinearLayout form = (LinearLayout) parent.getParent();
      TextView heading = text(value, 15, MUTED, true);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      params.topMargin = dp(14);
      params.bottomMargin = dp(12);
      form.addView(heading, form.indexOfChild(parent), params);
    } else {
      add(parent, text(value, 17, TEXT, true), 14);
    }
  }

  /**
   * Builds a text input, appends it and returns it. lines picks single-line or multi-line input
   * and the minimum height, and max caps the length through a LengthFilter, which setFilters
   * installs in place of any existing filters.
   */
  EditText field(LinearLayout parent, String hint, String value, int lines, int max) {
    EditText edit = new EditText(context);
    edit.setTextColor(TEXT);
    edit.setTextSize(16);
    edit.setHintTextColor(0xFFA4A7AD);
    edit.setHint(hint);
    edit.setText(value);
    edit.setPadding(dp(12), dp(14), dp(12), dp(14));
    edit.setBackground(background(0xFFF8FAFB, 10));
    edit.setMinLines(lines);
    edit.setGravity(Gravity.TOP | Gravity.START);
    edit.setInputType(InputType.TYPE_CLASS_TEXT
        | (lines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
    edit.setSingleLine(lines == 1);
    edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    // Form sections override the boxed style with a plain white background, larger text and no
    // side padding; a multi-line field there uses a 150 dp minimum height instead of a line count.
    if ("ios-form-section".equals(parent.getTag())) {
      edit.setBackgroundColor(Color.WHITE);
      edit.setTextSize(17);
      edit.setPadding(0, dp(10), 0, dp(10));
      if (lines > 1) {
        edit.setMinHeight(dp(150));
        edit.setMinLines(1);
      }
    }
    add(parent, edit, 12);
    return edit;
  }

  /**
   * Returns the button without adding it, so the caller places it. Primary buttons are white on
   * the accent color, and the others are red on a pale fill.
   */
  TextView button(String label, boolean primary, Runnable action) {
    TextView button = text(label, 17, primary ? Color.WHITE : RED, true);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(dp(52));
    button.setPadding(dp(12), dp(8), dp(12), dp(8));
    button.setBackground(background(primary ? ACCENT : 0xFFFCEBEA, 16));
    button.setOnClickListener(view -> {
      // Inside MainActivity the click is handed to withLoadingTarget with this button, true and
      // the action; in any other context the action runs directly.
      if (context instanceof MainActivity) {
        ((MainActivity) context).withLoadingTarget(button, true, action);
      } else {
        action.run();
      }
    });
    // Reports the view to accessibility services as a Button, although it is a TextView.
    button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override
      public void onInitializeAccessibilityNodeInfo(View host,
          AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName("android.widget.Button");
      }
    });
    return button;
  }

  /**
   * Builds a row with an optional icon, a title, an optional detail line, and a chevron plus click
   * handler only when action is non-null; detail must not be null because isEmpty is called on it.
   * In a form section the row is 52 dp tall, or 77 dp with a detail, and has no bottom margin;
   * elsewhere it is 54 dp tall with an 8 dp gap.
   */
  LinearLayout link(LinearLayout parent, String title, String detail, String icon,
      Runnable action) {
    boolean formRow = "ios-form-section".equals(parent.getTag());
    LinearLayout row = row();
    row.setMinimumHeight(dp(formRow ? (detail.isEmpty() ? 52 : 77) : 54));
    // Replaces the section's padding with 16 dp on the sides and none on top and bottom, so
    // stacked rows reach the card's top and bottom; each row repeats this with the same values.
    if (formRow) parent.setPadding(dp(16), 0, dp(16), 0);
    if (icon != null) {
      // Four icon names map to drawable resources. Any other name, e.g. "person", leaves resource
      // at 0 and falls back to an Icon drawing that name, and Icon draws a bell for names it does
      // not know.
      int resource = icon.equals("scan") ? R.drawable.nav_qr
          : icon.equals("doc") ? R.drawable.nav_api
          : icon.equals("document") ? R.drawable.action_document
          : icon.equals("globe") ? R.drawable.action_globe
          : 0;
      View glyph = resource != 0 ? symbol(resource, RED)
          : new Icon(context, icon, RED);
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
          dp(formRow ? 24 : 44), dp(formRow ? 24 : 44));
      iconParams.setMarginEnd(dp(12));
      row.addView(glyph, iconParams);
    }
    LinearLayout labels = column();
    // The title is bold except in a form row with no detail, and it gets a 4 dp bottom margin only
    // when a detail line follows.
    add(labels, text(title, formRow ? 17 : 16, TEXT, !formRow || !detail.isEmpty()),
        detail.isEmpty() ? 0 : 4);
    if (!detail.isEmpty()) add(labels, text(detail, 13, MUTED, false), 0);
    // Zero width with weight 1 lets the labels take the space left between icon and chevron.
    row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    if (action != null) {
      row.addView(text("›", 24, 0xFFC7C7CC, false));
      row.setOnClickListener(view -> action.run());
    }
    add(parent, row, formRow ? 0 : 8);
    return row;
  }

  /** Switch with custom thumb and track drawables. */
  Switch toggle(LinearLayout parent, String title, boolean checked) {
    // Builds a switch with its label on the left and appends it with no gap.
    Switch toggle = new Switch(context);
    toggle.setText(title);
    toggle.setTextColor(TEXT);
    toggle.setTextSize(17);
    toggle.setChecked(checked);
    GradientDrawable thumb = background(Color.WHITE, 14);
    thumb.setSize(dp(27), dp(27));
    thumb.setStroke(dp(0.5f), 0x14000000);
    // The track shows the green drawable when checked. The empty state set matches everything, so
    // it must be added after the checked entry, because StateListDrawable uses the first match.
    StateListDrawable track = new StateListDrawable();
    GradientDrawable on = background(0xFF34C759, 16);
    GradientDrawable off = background(0xFFE5E5EA, 16);
    on.setSize(dp(51), dp(31));
    off.setSize(dp(51), dp(31));
    track.addState(new int[]{android.R.attr.state_checked}, on);
    track.addState(new int[0], off);
    toggle.setThumbDrawable(thumb);
    toggle.setTrackDrawable(track);
    // Clearing the tint lists keeps the theme from recoloring the custom drawables.
    toggle.setThumbTintList(null);
    toggle.setTrackTintList(null);
    // Without a split track the track draws whole behind the thumb; the minimum width matches the
    // 51 dp track.
    toggle.setSplitTrack(false);
    toggle.setSwitchMinWidth(dp(51));
    toggle.setShowText(false);
    toggle.setMinHeight(dp(52));
    add(parent, toggle, 0);
    return toggle;
  }

  /**
   * Appends a centered placeholder with a muted glyph, a title and a detail. The glyph is chosen
   * from the title text: three checks select drawable resources, and otherwise an Icon draws a
   * search glyph when the title contains one substring, or a bell.
   */
  void empty(LinearLayout parent, String title, String detail) {
    LinearLayout empty = column();
    pad(empty, 28);
    empty.setGravity(Gravity.CENTER);
    View glyph = title.contains("隐藏") ? symbol(R.drawable.menu_hide, MUTED)
        : title.contains("分组") ? symbol(R.drawable.menu_folder, MUTED)
        : title.equals("暂无消息") ? symbol(R.drawable.empty_system_message, MUTED)
        : new Icon(context, title.contains("搜索") ? "search" : "bell", MUTED);
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(45), dp(43));
    iconParams.bottomMargin = dp(13);
    empty.addView(glyph, iconParams);
    TextView heading = text(title, 17, TEXT, true);
    heading.setGravity(Gravity.CENTER);
    add(empty, heading, 12);
    TextView body = text(detail, 15, MUTED, false);
    body.setGravity(Gravity.CENTER);
    add(empty, body, 0);
    add(parent, empty, 16);
  }

  /**
   * Keeps count showing length over max, e.g. "12/200"; 5000 is the only max printed with a
   * thousands separator. The count changes only on edits, so the caller must set its first text.
   */
  void counter(EditText edit, TextView count, int max) {
    edit.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int before, int added) {}
      public void onTextChanged(CharSequence value, int start, int before, int added) {
        count.setText(value.length() + "/" + (max == 5000 ? "5,000" : String.valueOf(max)));
      }
      public void afterTextChanged(Editable value) {}
    });
  }

  /**
   * Turns a page into a grouped form. Its root gets the gray background unless the page is a
   * dialog, and its content gets the tag that card checks, so call this before adding cards.
   */
  void form(MainActivity.Page page) {
    if (page.dialog == null) page.root.setBackgroundColor(NAV);
    page.content.setTag("ios-form");
    page.content.setPadding(dp(16), 0, dp(16), dp(20));
  }

  /**
   * Math.max keeps the line at least one pixel tall, because at density 0.75 dp(0.5f) rounds to 0.
   */
  void separator(LinearLayout parent) {
    View line = new View(context);
    line.setBackgroundColor(0xFFE5E5EA);
    parent.addView(line, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        Math.max(1, dp(0.5f))));
  }

  /**
   * Appends a row with a black title on the left and a muted value on the right, and returns the
   * value view so the caller can change it later. Unlike link, it uses the parent's default layout
   * params and ignores tags.
   */
  TextView setting(LinearLayout parent, String title, String value, Runnable action) {
    LinearLayout row = row();
    row.setMinimumHeight(dp(52));
    TextView label = text(title, 17, Color.BLACK, false);
    row.addView(label, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView right = text(value, 17, MUTED, false);
    row.addView(right);
    if (action != null) {
      TextView arrow = text("›", 26, 0xFFC7C7CC, false);
      arrow.setPadding(dp(10), 0, 0, 0);
      row.addView(arrow);
      row.setOnClickListener(view -> action.run());
    }
    parent.addView(row);
    return right;
  }
  /**
   * Shows a drawable resource tinted to one color through a color filter and scaled to fit its
   * bounds.
   */
  ImageView symbol(int resource, int color) {
    ImageView view = new ImageView(context);
    view.setImageResource(resource);
    view.setColorFilter(color);
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    return view;
  }
  /**
   * Fills parent with a centered placeholder. group picks the message drawable in a 54 dp wide
   * box, or else the doc Icon at 40 dp, plus the matching pair of texts. It also sets parent's own
   * gravity to center, which moves any other children.
   */
  void centeredEmpty(LinearLayout parent, boolean group) {
    parent.setGravity(Gravity.CENTER);
    LinearLayout empty = column();
    empty.setGravity(Gravity.CENTER);
    pad(empty, 24);
    View glyph = group ? symbol(R.drawable.empty_messages, MUTED)
        : new Icon(context, "doc", MUTED);
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
        dp(group ? 54 : 40), dp(43));
    iconParams.bottomMargin = dp(13);
    empty.addView(glyph, iconParams);
    TextView heading = text(group ? "暂无订阅消息" : "暂无发布内容", 17, Color.BLACK, true);
    heading.setGravity(Gravity.CENTER);
    add(empty, heading, 13);
    TextView body = text(group ? "发布者发布的订阅消息会显示在这里"
        : "发布后的订阅内容会显示在这里", 15, MUTED, false);
    body.setGravity(Gravity.CENTER);
    add(empty, body, 0);
    parent.addView(empty, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Returns, without adding it, a centered icon-and-label button. Primary has white content on a
   * red fill; the other style has red content on white with a translucent red 1 dp outline. The
   * label also becomes the content description.
   */
  LinearLayout actionButton(String label, int symbolRes, boolean primary,
      Runnable action) {
    LinearLayout button = row();
    button.setGravity(Gravity.CENTER);
    int accent = 0xFFFF0B20;
    GradientDrawable background = background(primary ? accent : Color.WHITE, 16);
    if (!primary) background.setStroke(dp(1), 0x59FF0B20);
    button.setBackground(background);
    int content = primary ? Color.WHITE : accent;
    ImageView icon = symbol(symbolRes, content);
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(19), dp(21));
    iconParams.setMarginEnd(dp(8));
    button.addView(icon, iconParams);
    TextView text = text(label, 17, content, false);
    // Replaces the normal-weight face text gave, since medium is false here, with
    // sans-serif-medium on every API level.
    text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.addView(text);
    button.setMinimumHeight(dp(52));
    button.setContentDescription(label);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /** Stroked glyphs drawn on a 32-unit grid. */
  static final class Icon extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final String name;
    final int color;

    Icon(Context context, String name, int color) {
      super(context);
      this.name = name;
      this.color = color;
      setContentDescription(name);
    }

    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      canvas.save();
      // The grid unit is the smaller content side over 32. For a 44 by 44 view with no padding it
      // is 1.375, the translate is 0, and the 2-unit stroke becomes 2.75 pixels. Centering uses
      // the full width and height, so unequal padding is not offset.
      float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
          getHeight() - getPaddingTop() - getPaddingBottom()) / 32f;
      canvas.translate((getWidth() - 32 * size) / 2f, (getHeight() - 32 * size) / 2f);
      canvas.scale(size, size);
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      switch (name) {
      case "search":
        canvas.drawCircle(13, 13, 8, paint);
        canvas.drawLine(19, 19, 27, 27, paint);
        break;
      case "add":
        canvas.drawLine(16, 5, 16, 27, paint);
        canvas.drawLine(5, 16, 27, 16, paint);
        break;
      case "back":
        path(canvas, 22, 5, 11, 16, 22, 27);
        break;
      case "person":
        canvas.drawCircle(16, 16, 12, paint);
        canvas.drawCircle(16, 12, 4, paint);
        canvas.drawArc(8, 19, 24, 34, 190, 160, false, paint);
        break;
      case "scan":
        // Draws one corner bracket four times, each turned a further 90 degrees about the center,
        // to give all four corners.
        for (int i = 0; i < 4; i += 1) {
          canvas.save();
          canvas.rotate(i * 90, 16, 16);
          path(canvas, 4, 11, 4, 5, 10, 5);
          canvas.restore();
        }
        canvas.drawRect(11, 11, 15, 15, paint);
        canvas.drawRect(19, 11, 23, 15, paint);
        canvas.drawRect(11, 19, 15, 23, paint);
        canvas.drawPoint(21, 21, paint);
        break;
      case "message":
        canvas.drawRoundRect(4, 5, 28, 23, 4, 4, paint);
        path(canvas, 10, 23, 10, 29, 17, 23);
        canvas.drawLine(9, 11, 23, 11, paint);
        canvas.drawLine(9, 16, 20, 16, paint);
        break;
      case "doc":
        path(canvas, 9, 3, 20, 3, 27, 11, 27, 29, 6, 29, 6, 3, 9, 3);
        path(canvas, 20, 3, 20, 11, 27, 11);
        canvas.drawLine(11, 17, 22, 17, paint);
        canvas.drawLine(11, 22, 20, 22, paint);
        break;
      case "logout":
        path(canvas, 19, 9, 19, 4, 5, 4, 5, 28, 19, 28, 19, 22);
        path(canvas, 23, 10, 29, 16, 23, 22);
        canvas.drawLine(13, 16, 29, 16, paint);
        break;
      case "folder":
        path(canvas, 3, 9, 12, 9, 15, 5, 28, 5, 28, 27, 3, 27, 3, 9);
        break;
      case "photo":
        canvas.drawRoundRect(3, 4, 29, 28, 3, 3, paint);
        canvas.drawCircle(21, 11, 3, paint);
        path(canvas, 4, 25, 12, 16, 18, 22, 22, 18, 29, 25);
        break;
      default:
        Path bell = new Path();
        bell.moveTo(5, 23);
        bell.cubicTo(12, 17, 6, 6, 16, 5);
        bell.cubicTo(26, 6, 20, 17, 27, 23);
        bell.close();
        canvas.drawPath(bell, paint);
        canvas.drawArc(12, 24, 20, 31, 0, 180, false, paint);
        break;
      }
      canvas.restore();
    }

    /**
     * Reads points as x, y pairs. The first pair starts the path and each later pair adds a
     * straight segment; the shape is left open unless the last point repeats the first, as in doc
     * and folder.
     */
    void path(Canvas canvas, float... points) {
      Path path = new Path();
      path.moveTo(points[0], points[1]);
      for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
      canvas.drawPath(path, paint);
    }
  }
}
