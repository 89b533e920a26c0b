/*
 * Draws a 3x3 grid of dots, turns touch events into an ordered list of distinct cells, and reports
 * progress through PatternListener. A DOWN clears the previous pattern, and every MOVE sample,
 * historical ones included, may add a cell. An UP adds a last cell and reports the whole pattern
 * if it holds any cell. The pattern list and the selected grid are kept in step, and clearPattern
 * resets both. onDraw reads that state together with the display mode, the stealth flag and the
 * last touch point, so every change to them ends in invalidate.
 */
package com.galrodex.lock.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 grid of dots. Touching a dot, or moving across one, adds it once to the pattern; lifting
 * the finger hands the pattern to the listener.
 */
public class PatternView extends View {

    /**
     * Grid side. Cell geometry, the selected array and the Cell cache are all sized from it, and
     * Cell.of accepts only indexes from 0 to SIZE-1.
     */
    private static final int SIZE = 3;
    /**
     * Colour of the path and of activated dots in Correct mode. COLOR_WRONG replaces it in Wrong
     * mode, and COLOR_DOT paints every inactive dot, and every dot in stealth mode.
     */
    private static final int COLOR_CORRECT = 0xFF3F51B5;
    private static final int COLOR_WRONG = 0xFFD32F2F;
    private static final int COLOR_DOT = 0xFF9E9E9E;

    /**
     * Cells are interned, so of returns the same instance for the same row and column. Identity
     * equality is therefore enough, and List.equals compares patterns correctly without an equals
     * override.
     */
    public static final class Cell {
        private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

        static {
            for (int row = 0; row < SIZE; row++) {
                for (int column = 0; column < SIZE; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Indexes the cache directly, so a row or column outside 0..SIZE-1 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    public enum DisplayMode {
        Correct,
        Wrong
    }

    public interface PatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Cells in the order they were drawn. Listeners get copies, so a later clear does not change
     * lists already handed out.
     */
    private final ArrayList<Cell> pattern = new ArrayList<>();
    /**
     * Mirrors pattern: it gives constant-time duplicate checks and tells onDraw which dots to draw
     * activated.
     */
    private final boolean[][] selected = new boolean[SIZE][SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float dotSize;
    private final float dotSizeActivated;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    private PatternListener listener;
    /**
     * Last touch point. It is read only while drawing is true, to run the path on from the last
     * cell to the finger.
     */
    private float touchX;
    private float touchY;
    /**
     * True from DOWN until UP or CANCEL.
     */
    private boolean drawing;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Dot diameters come from dimension resources, and onDraw halves them to get radii.
        dotSize = getResources().getDimension(DimenRes.pl_pattern_dot_size);
        dotSizeActivated = getResources().getDimension(DimenRes.pl_pattern_dot_size_activated);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(getResources().getDimension(DimenRes.pl_pattern_dot_line_width));
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            Arrays.fill(row, false);
        }
        // Clearing also resets the mode to Correct, so a new touch after a wrong attempt starts in
        // the normal colours.
        displayMode = DisplayMode.Correct;
        invalidate();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    private float cellWidth() {
        // Usable width split into equal columns. For example, width 330 with 15 px padding on each
        // side gives (330 - 30) / 3 = 100 per column.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        // With 15 px left padding and 100 px cells, column 2 is centred at 15 + 200 + 50 = 265.
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2;
    }

    /** The cell whose dot is under (x, y), within 0.4 of a cell around its centre, or null. */
    private Cell cellAt(float x, float y) {
        // floor, unlike a cast, maps points in the left or top padding to -1 rather than 0. Such
        // points fail the range check instead of landing in the first cell.
        int column = (int) Math.floor((x - getPaddingLeft()) / cellWidth());
        int row = (int) Math.floor((y - getPaddingTop()) / cellHeight());
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
            return null;
        }
        // The hit circle's radius is 0.4 of the smaller cell side. With 100 px cells the radius is
        // 40, so a point 45 px from its cell's centre returns null, and the gaps between dots add
        // nothing.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.4f;
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        return dx * dx + dy * dy <= radius * radius ? Cell.of(row, column) : null;
    }

    private void addCellAt(float x, float y) {
        Cell cell = cellAt(x, y);
        // A cell already in the pattern is ignored, so crossing a dot again keeps only its first
        // visit.
        if (cell == null || selected[cell.getRow()][cell.getColumn()]) {
            return;
        }
        // onPatternStart fires when the first cell is added, not on DOWN. A touch that never hits
        // a dot never starts a pattern.
        if (pattern.isEmpty() && listener != null) {
            listener.onPatternStart();
        }
        selected[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes no touches and does not redraw.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every new touch wipes the previous pattern before recording, and that clear also
                // fires onPatternCleared.
                clearPattern();
                drawing = true;
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Historical samples are replayed first, in order, so a fast swipe still adds a
                // dot that was crossed between two delivered events, in the right sequence.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // The UP point can still add a cell. Only a non-empty pattern is reported, and it
                // stays on screen until the next DOWN or clearPattern call.
                addCellAt(event.getX(), event.getY());
                drawing = false;
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // CANCEL drops the partial pattern without reporting it.
                drawing = false;
                clearPattern();
                break;
            default:
                // Other actions, such as a second pointer, are not consumed and skip the redraw.
                return false;
        }
        // Stored after every handled action, so onDraw can draw the trailing segment to the
        // finger.
        touchX = event.getX();
        touchY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        // Stealth mode hides both the path and the activated dots, leaving only the plain grid.
        boolean showPath = !inStealthMode;
        if (showPath && !pattern.isEmpty()) {
            // The Path object is reused across frames, and rewind empties it before each rebuild.
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.getColumn()), centerY(cell.getRow()));
                } else {
                    path.lineTo(centerX(cell.getColumn()), centerY(cell.getRow()));
                }
            }
            // Only while the finger is down does the path run on to the touch point. After UP it
            // ends at the last cell.
            if (drawing) {
                path.lineTo(touchX, touchY);
            }
            pathPaint.setColor(color);
            canvas.drawPath(path, pathPaint);
        }
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean active = showPath && selected[row][column];
                dotPaint.setColor(active ? color : COLOR_DOT);
                // The radius is half the configured diameter, and activated dots use the larger
                // size.
                canvas.drawCircle(centerX(column), centerY(row), (active ? dotSizeActivated : dotSize) / 2, dotPaint);
            }
        }
    }
}
