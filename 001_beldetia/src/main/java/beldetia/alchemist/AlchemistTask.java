/*
 * Base for long jobs that report progress: a subclass sizes the work in initializeTask, does it in
 * calculate while raising current, and reacts in finished. go calls initializeTask on the caller's
 * thread, then either starts a SwingWorker whose construct resets the progress fields and runs
 * calculate through ActualTask, or, when initialization set canceled, queues finished on the event
 * thread without doing any work. current measured against lengthOfTask drives the elapsed and
 * remaining-time reports.
 */
package beldetia.alchemist;

import beldetia.alchemist.utils.SwingWorker;

import javax.swing.SwingUtilities;

public abstract class AlchemistTask {
    protected long lengthOfTask = 0;
    protected long current = 0;
    protected boolean done = false;
    protected boolean canceled = false;
    protected String statMessage;
    protected long timeStart;
    private long timeEnd;

    /*
     * Initializes the task and runs it in a background thread, unless the
     * initialization canceled it.
     */
    public void go() {
        // construct clears current, done, canceled and statMessage before building ActualTask, so
        // each run starts from zero progress.
        final SwingWorker worker = new SwingWorker() {
            public Object construct() {
                current = 0;
                done = false;
                canceled = false;
                statMessage = "";
                return new ActualTask();
            }

            public void finished() {
                super.finished();
                AlchemistTask.this.finished();
            }
        };
        lengthOfTask = initializeTask();
        if (!canceled) {
            worker.start();
        } else {
        	// canceled during initialization: only report the end
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
        			finished();
        		}
        	});
        }
    }

    /**
     * Same flow as go(), except that the priority is passed to the SwingWorker.
     */
    public void go(int priority) {
        final SwingWorker worker = new SwingWorker(priority) {
            public Object construct() {
                current = 0;
                done = false;
                canceled = false;
                statMessage = "";
                return new ActualTask();
            }

            public void finished() {
                super.finished();
                AlchemistTask.this.finished();
            }
        };

        lengthOfTask = initializeTask();
        if (!canceled) {
            worker.start();
        } else {
        	// canceled during initialization: only report the end
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
        			finished();
        		}
        	});
        }
    }

    public long getLengthOfTask() {
        return lengthOfTask;
    }

    public long getCurrent() {
        return current;
    }

    /**
     * Stamps timeEnd for calcTime and queues finished on the event thread, then sets canceled for
     * calculate to read.
     */
    public void stop() {
        timeEnd = System.currentTimeMillis();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	finished();
            }
        });
		canceled = true;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public String getMessage() {
        return statMessage;
    }

    protected abstract void calculate();

    protected abstract long initializeTask();

    protected abstract void finished();

    /*
     * the actual Task that will be performed in separated thread
     * 
     * Has to fill up the current field during it's work
     */
    class ActualTask {
        /**
         * Building this object does all the work: it stamps timeStart, runs calculate and stamps
         * timeEnd.
         */
        ActualTask() {
        	timeStart = System.currentTimeMillis();
            calculate();
            timeEnd = System.currentTimeMillis();
        }
    }
    
    /*
     * calcluates the time that it took to execute the task
     * should be called only after finished task
     */
    protected String calcTime() {
    	// Uses timeEnd from ActualTask or stop, so it is only meaningful after the task has ended.
    	long elapsedTime = timeEnd - timeStart;
    	return getFormattedTime(elapsedTime);
    }
    
    /**
     * -1 marks an unknown time. Example: 3725000 ms becomes 3725 s, giving 5 s and 62 min, which
     * gives 2 min and 1 h, so the result is "1h 2m 5s".
     */
    private String getFormattedTime(long time){
    	if(time != -1){
            time = time / 1000;

            int sec = (int)(time % 60);
            time = time / 60;
            int min = (int)(time % 60);
            time = time / 60;
            long hrs = time;
            return hrs + "h " + min + "m " + sec + "s";
        }
    	return "undeterminable";
    }

    protected long getEstimatedTimeAsLong() {
        // Remaining milliseconds at the rate so far: elapsed divided by the finished fraction is
        // the expected total, minus elapsed. Example: 10000 ms elapsed with current 25 of 100
        // gives 10000 / 0.25 - 10000 = 30000 ms, shown as 0h 0m 30s. With no length or no progress
        // it returns -1.
        if( lengthOfTask == 0 || current == 0){
            return -1;
        }
        return (long)((System.currentTimeMillis() - timeStart)/((float)current/lengthOfTask) - (System.currentTimeMillis() - timeStart));
    }
    
    public String getEstimatedTime() {
        return getFormattedTime(getEstimatedTimeAsLong());
    }
    
    
    /**
     * Measured from timeStart, which ActualTask sets just before calculate runs.
     */
    public String getElapsedTime(){
    	return getFormattedTime(System.currentTimeMillis() - timeStart);
    }
}
