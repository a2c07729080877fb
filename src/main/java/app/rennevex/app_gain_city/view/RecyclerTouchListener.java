/*
 * Turns touches on a RecyclerView into item click and long-click callbacks carrying the view under
 * the finger and its adapter position. A GestureDetector decides whether a touch was a single tap
 * or a long press.
 */
package app.rennevex.app_gain_city.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

    private ItemClickListener listener;
    GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener){

        this.listener = listener;
        // Returning true from onSingleTapUp makes onTouchEvent report the lifting finger of a tap.
        // onInterceptTouchEvent treats that as a click.
        gestureDetector = new GestureDetector(context,new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(),e.getY());
                if (child!= null && listener != null){
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

        View child = recyclerView.findChildViewUnder(motionEvent.getX(),motionEvent.getY());
        // Short-circuit evaluation means the detector sees an event only while a child lies under
        // the touch and a listener is set. Returning true claims the tap, so the RecyclerView does
        // not scroll on it.
        if (child != null && listener != null && gestureDetector.onTouchEvent(motionEvent)){
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Receives the tapped child view and its position from getChildAdapterPosition.
     */
    public interface ItemClickListener{
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

}
