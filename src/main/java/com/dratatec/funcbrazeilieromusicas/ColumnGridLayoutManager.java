package com.dratatec.funcbrazeilieromusicas;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Em tablets, ajusta o número de colunas do grid (a partir de spanCount) para que a
 * largura de cada coluna fique o mais próxima possível da largura desejada.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // método descontinuado da API 16 (Jelly-bean)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // super.setSpanCount applies it and leaves spanCount at the count asked for.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * This field has no initializer, so a value stored by setSpanCount while the superclass
     * constructor runs is not reset.
     */
    protected int spanCount;
    /**
     * The reference is weak so the layout manager does not keep a detached RecyclerView alive. It
     * is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Recebe a contagem de span desejada e calcula a contagem de span cuja largura de coluna
     * mais se aproxima da largura desejada para cada coluna do grid.
     *
     * @param targetSpanCount O número de colunas desejado.
     * @return A contagem de span que mais se ajusta à largura do grid
     */
    protected final int calculateSpanCount(int targetSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // sem referência, conserva a contagem span desejada
            return targetSpanCount;
        }
        // A zero width means the view has not been laid out yet. The listener recomputes the count
        // once it has.
        if (recyclerView.getWidth() == 0) {
            // O RecyclerView ainda não tem sua largura definida;
            // recalcula quando o layout estiver pronto
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return targetSpanCount;
        }
        Context context = recyclerView.getContext();
        if (!DisplayUtils.isTablet(context)) {
            return targetSpanCount;
        }
        int screenWidth = recyclerView.getWidth();
        // targetSpanCount must be positive, or this divides by zero.
        int targetColumnWidthPx = DisplayUtils.getTargetGridWidth(context) / targetSpanCount;

        int closestSpanCount = targetSpanCount;
        // Distância inicial do span count mais próximo à largura target da coluna
        int minWidthDiff = Integer.MAX_VALUE;
        int lastWidthDiff = Integer.MAX_VALUE;

        // avalia no máximo 9 contagens de span a partir do span target
        for (int candidateSpan = targetSpanCount; candidateSpan < targetSpanCount + 9; ++candidateSpan) {
            final int colWidth = screenWidth / candidateSpan;

            // distância entre a largura da coluna candidateSpan e a largura desejada
            final int widthDiff = Math.abs(colWidth - targetColumnWidthPx);

            if (widthDiff < minWidthDiff) {
                closestSpanCount = candidateSpan;
                minWidthDiff = widthDiff;
            } else if (widthDiff > lastWidthDiff) {
                // a distância está piorando: o melhor span já foi encontrado
                return closestSpanCount;
            }
            lastWidthDiff = widthDiff;
        }
        return closestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int targetSpanCount) {
        super.setSpanCount(targetSpanCount);
        // The count asked for becomes spanCount; each recalculation starts from it and applies
        // its result through super.setSpanCount.
        this.spanCount = targetSpanCount;
    }

}
