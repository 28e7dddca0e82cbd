/*
 * Callbacks that drive a video player's view: seeking, play and pause, speed, volume, fullscreen
 * and screen mode, buffering and loading, errors, titles, subtitles and release. setSource passes
 * the chart dataset and renderer types that IntervalChart keeps as graphData and graphStyle.
 */
package unnamed;

public interface PlaybackListener
{
  void setSeekPosition(int position);

  void pausePlayback();

  void startPlayback();

  void resetPlayer();

  void hidePlayer();

  void setPlaybackSpeed(float speed);

  void showPlayer();

  void setTitle2(String title);

  void setTrainingTime(int progress);

  void setPlaying(boolean playing);

  void setLoading(boolean loading);

  void enterFullscreen();

  void exitFullscreen();

  void setScreenMode(int mode);

  void setBufferLevel(int level);

  void showError();

  void setErrorCode(int errorCode);

  void showControlsHint();
  
  void setVolume(int volume);
  
  void setDuration(int duration);
  
  void setSource(ChartDataset graphData, ChartRenderer2 graphStyle);
  
  void setSubtitle(String text);
  
  void setMuted(boolean muted);
  
  void showLoading();
  
  void hideLoading();
  
  void releasePlayer();
}
