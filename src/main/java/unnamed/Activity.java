/*
 * Holds one training run as ActivityDao builds it: the row's fields plus the linked video,
 * interval training, segments and exports. It answers progress questions from the segments,
 * treating the last list element as the latest segment. lastSegment, isComplete and isResumable
 * build on one another, and most segment queries read segments without a null check.
 */
package unnamed;

import java.util.List;

public final class Activity {
    public long id;
    long videoId;
    public long intervalTrainingId;
    String userId;
    public String jalriliaSyncId;
    String comment;
    boolean pushInProgress;
    public Video video;
    TrainingMode intervalTraining;
    public List<ActivitySession> segments;
    public TrainingController.TrainingMode mode;
    public boolean complete;
    public List<ActivityExport> exports;

    public final boolean hasSegments() {
        // False for both a null and an empty list, so callers can test this before segmentCount or
        // lastSegment.
        if (this.segments == null) return false;
        if (this.segments.size() != 0) return true;
        return false;
    }

    public final int segmentCount() {
        return this.segments.size();
    }

    public final ActivitySession lastSegment() {
        ActivitySession activitySession;
        // Returns null for an empty list instead of indexing out of range.
        if (this.segments.size() > 0) {
            activitySession = this.segments.get(this.segments.size() - 1);
            return activitySession;
        }
        activitySession = null;
        return activitySession;
    }

    public final ActivitySession lastSegmentWithPoints() {
        ActivitySession found = null;
        // A segment without data sets found back to its current value, so found ends as the latest
        // segment that has data, or null if none do; e.g. [A with points, B empty] gives A.
        for (ActivitySession segment : this.segments) {
            if (segment.sessionDataList == null || segment.sessionDataList.size() <= 0) {
                segment = found;
            }
            found = segment;
        }
        return found;
    }

    public final boolean allSegmentsTimed() {
        // True for an empty list; an endDate of 0 marks a segment that has not ended.
        for (ActivitySession segment : this.segments) {
            if (segment.endDate == 0L) {
                return false;
            }
        }
        return true;
    }

    public final boolean hasProgress() {
        // False for an empty list.
        for (ActivitySession segment : this.segments) {
            if (segment.endDate > 0L) {
                return true;
            }
        }
        return false;
    }

    public final boolean isComplete() {
        new StringBuilder("isComplete mode ").append(this.mode);
        // Showcase runs use the stored act_complete flag. DEFAULT runs are complete only when the
        // last segment has ended and its last data point reached the video length, e.g. distance
        // 5000 against length 5000. Any other mode returns false here.
        if (this.mode == TrainingController.TrainingMode.SHOWCASE) {
            return this.complete;
        }
        if (this.mode == TrainingController.TrainingMode.DEFAULT && this.lastSegment() != null && this.lastSegment().endDate > 0L && this.lastSegment().getLastSessionData() != null && this.lastSegment().getLastSessionData().distance >= this.video.length) {
            return true;
        }
        return false;
    }

    public final boolean isResumable() {
        // Resumable means not complete and the last segment recorded a nonzero video resume time.
        if (!this.isComplete() && this.lastSegment() != null && this.lastSegment().videoResumeTime != 0L) {
            return true;
        }
        return false;
    }
}
