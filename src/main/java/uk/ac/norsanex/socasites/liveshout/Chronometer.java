package uk.ac.norsanex.socasites.liveshout;

import android.app.Activity;
import android.widget.TextView;

/**
 * Counts whole seconds from 0 on its own thread and posts the text to the UI thread.
 * setTargetTextView() must be called before start(), or the UI update hits a null view.
 */
public class Chronometer implements Runnable  {
    private  TextView view ;
    private  Thread thread ;
    private Activity activity ;

    Chronometer(Activity activity){
        this.activity = activity ;
    }

    public void setTargetTextView(TextView view){
        this.view = view ;
    }

    public void setTime(final long time){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(LiveShout.timeFormattedWithSecond(time)) ;
            }
        });

    }

    public void start(){
        if(thread == null){
            thread = new Thread(this) ;
            thread.start() ;
        }
    }
    public void stop(){
        // Cleared at once, so a start() that follows runs a fresh count.
        if(thread != null)thread.interrupt();
        thread = null ;
    }


    @Override
    public void run() {
        long count = 0 ;
        try{
            // An interrupt during sleep ends the loop through the catch.
            while(!Thread.interrupted()) {
                setTime(count);
                Thread.sleep(1000);
                count ++ ;
            }
        }catch (InterruptedException e){
        }finally {
            // Clearing the thread lets start() run a fresh count unless stop() already has, and the
            // display is reset to 0 on every exit.
            if(thread == Thread.currentThread()) thread = null ;
            setTime(0);
        }
    }
}
