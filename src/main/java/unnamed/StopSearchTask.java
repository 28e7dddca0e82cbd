/*
 * Runnable that ends a fragment's ANT+ search; posted 20 s after each search starts.
 */
package unnamed;

final class StopSearchTask implements Runnable {
    final FindAntPlusFragment fragment;

    StopSearchTask(FindAntPlusFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.stopSearch();
    }
}
