/*
 * For each tick on the UI thread, this shows the count as ETA when it exceeds the Double tag, then
 * increments the count.
 */
package app.driver.ui;

class TickUpdater implements Runnable {
    final TickTask task;

    TickUpdater(TickTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // With tag 5.0 and count 3, nothing is shown.
        if (this.task.fragment.estTimeText.getTag() != null && (Double) this.task.fragment.estTimeText.getTag() < this.task.count) {
            this.task.fragment.setEtaText(this.task.count);
        }
        this.task.count++;
    }
}
