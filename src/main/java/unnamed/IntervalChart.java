/*
 * Holds the difficulty levels of an interval workout, split into start, middle and end segments,
 * with each point worth 60 units of time. The constructor joins the segments, picks level bounds
 * from the mode and derives an offset range. drawChart rebuilds series 0 to 2 from the segments
 * plus offset and marks the current point in series 3. computeLevel looks up the same point and
 * maps it onto a caller's range. Both find the current point from totalDuration and lastIndex, and
 * both clamp every level to minLevel..maxLevel.
 */
package unnamed;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;

public final class IntervalChart {
  private final double maxFactor;
  private final int minStep;
  private final double stepRate;
  private final int percentScale;
  private final int hardLevel;
  private final double zeroLevel;
  private final double minSlope;
  private final int easyLevel;
  private final int typeRest;
  private final int typeMiddle;
  private final int typeEnd;
  private final int typeStart;
  private final int baseValue;
  int highlightColor;
  List<Integer> startLevels, middleLevels, endLevels; 
  /**
   * A second joined copy of the segments; computeLevel reads this one.
   */
  List<Integer> allLevelsCopy;
  List<Integer> allLevels;
  int minOffset;
  boolean highlighted;
  /**
   * Starts at -1. The current point is (totalDuration - lastIndex) / 60, so larger values select
   * earlier points.
   */
  int lastIndex;
  int maxOffset;
  int offset;
  /**
   * After drawChart this holds the clamped level of the current point, not an index; it starts at
   * -1.
   */
  int selectedIndex; 
  /**
   * Mode 1 uses the 30..600 scale, and mode 0 fixes maxLevel at 100.
   */
  int mode;
  int minLevel, maxLevel;
  ChartRenderer2 graphStyle;
  ChartDataset graphData;
  double trend;
  int pointCount;
  int totalDuration;

  /**
   * The three lists are kept by reference as the segments, while allLevels and allLevelsCopy get
   * their own concatenated copies. The maxLevel argument is used only when mode is not 0.
   */
  public IntervalChart(List<Integer> start, List<Integer> middle, List<Integer> end, int type, int maxLevel) {
    baseValue = 25;
    startLevels = new ArrayList<Integer>();
    middleLevels = new ArrayList<Integer>();
    endLevels = new ArrayList<Integer>();
    pointCount = 25;
    minSlope = -0.5D;
    zeroLevel = 0.0D;
    maxFactor = 17D;
    stepRate = 0.10000000000000001D;
    minStep = 5;
    percentScale = 100;
    easyLevel = 30;
    hardLevel = 600;
    typeStart = 0;
    typeMiddle = 1;
    typeEnd = 2;
    typeRest = 3;
    minLevel = 0x186a0;
    maxLevel = -0x186a0;
    lastIndex = -1;
    totalDuration = 1500;
    selectedIndex = -1;
    allLevels = new ArrayList<Integer>();
    allLevelsCopy = new ArrayList<Integer>();
    startLevels = start;
    StringBuilder startLog = new StringBuilder();
    startLog.append("adding start ");
    startLog.append(startLevels.size());
    middleLevels = middle;
    StringBuilder middleLog = new StringBuilder();
    middleLog.append("adding middle ");
    middleLog.append(middleLevels.size());
    endLevels = end;
    StringBuilder endLog = new StringBuilder();
    endLog.append("adding end ");
    endLog.append(endLevels.size());
    // Example: 4 start, 10 middle and 3 end levels give a pointCount of 17 and a totalDuration of
    // 1020.
    pointCount = start.size() + middle.size() + end.size();
    totalDuration = pointCount * 60;
    mode = type;
    allLevels.addAll(start);
    allLevels.addAll(middle);
    allLevels.addAll(end);
    allLevelsCopy.clear();
    allLevelsCopy.addAll(start);
    allLevelsCopy.addAll(middle);
    allLevelsCopy.addAll(end);
    // minVal starts at 100 (600 in mode 1) and maxVal at 1, so the minimum found is never above
    // that starting value and the maximum never below 1.
    int minVal = 100;
    if(mode == 1)
      minVal = 600;
    int maxVal = 1;
    int i = 0;
    do {
      if(i >= allLevels.size())
        break;
      if(((Integer)allLevels.get(i)).intValue() < minVal)
        minVal = ((Integer)allLevels.get(i)).intValue();
      if(((Integer)allLevels.get(i)).intValue() > maxVal)
        maxVal = ((Integer)allLevels.get(i)).intValue();
      if(((Integer)allLevels.get(i)).intValue() > this.maxLevel)
        this.maxLevel = ((Integer)allLevels.get(i)).intValue();
      i++;
    } while(true);
    // The bound chosen here replaces whatever the scan above put in this.maxLevel.
    if(mode == 0) {
      this.maxLevel = 100;
    } else
    if(maxLevel >= 0) {
      this.maxLevel = maxLevel;
    } else {
      this.maxLevel = 600;
    }
    StringBuilder maxLog = new StringBuilder();
    maxLog.append("MAX LEVEL ");
    maxLog.append(this.maxLevel);
    minLevel = 5;
    if(mode == 1)
      minLevel = 30;
    int floor = 5;
    if(mode == 1)
      floor = 30;
    // Example: floor 5 and a largest level of 80 give a minOffset of -75.
    minOffset = floor + -maxVal;
    // Example: a maxLevel of 100 and a smallest level of 20 give a maxOffset of 80, the offset at
    // which that level reaches the top.
    maxOffset = this.maxLevel - minVal;
    highlightColor = Color.rgb(255, 255, 0);
    
  }
  
  public final void drawChart(GraphicalView graphicalView)
  {
    // While pointCount is still the sum set in the constructor, this equals middleLevels.size().
    // The modulo below runs only for a non-empty middle list, so it never divides by zero.
    int middleCount = (pointCount - startLevels.size()) - endLevels.size();
    // graphData must already hold series 0 to 3. Each of the first three is cleared, refilled and
    // put back at the same index.
    ChartSeries pointSeries = graphData.getSeries(0);
    pointSeries.clear();
    for(int i = 0; i < startLevels.size(); i++)
    {
      // allLevels begins with the start segment, so index i here lines up with startLevels.
      int y = ((Integer)allLevels.get(i)).intValue() + offset;
      if(y < minLevel) {
        y = minLevel;
      }
      pointSeries.addPoint(i, i, y > maxLevel ? maxLevel : y);
    }
    
    graphData.removeSeries(0);
    graphData.addSeries(0, pointSeries);
        
    pointSeries = graphData.getSeries(1);
    pointSeries.clear();
    
    for(int i = 0; i < middleLevels.size(); i++)
    {
      int mod = i % middleCount;
      int level = ((Integer)middleLevels.get(mod)).intValue() + offset;
      
      if(level < minLevel) {
        level = minLevel;
      }
      if(level > maxLevel) {
        level = maxLevel;
      }
      pointSeries.addPoint(startLevels.size() + i, level);
    }
    
    graphData.removeSeries(1);
    graphData.addSeries(1, pointSeries);
    
    pointSeries = graphData.getSeries(2);
    pointSeries.clear();
    
    for(int i = 0; i < endLevels.size(); i++)
    {
      int level = ((Integer)endLevels.get(i)).intValue() + offset;
      
      if(level < minLevel) {
        level = minLevel;
      }
      if(level > maxLevel) {
        level = maxLevel;
      }
      pointSeries.addPoint(
          startLevels.size() + middleLevels.size() + i, level);
    }
    
    graphData.removeSeries(2);
    graphData.addSeries(2, pointSeries);
    
    // Example: a totalDuration of 600 and a lastIndex of 480 give point 2, while a lastIndex of -1
    // gives 10. Integer division truncates toward zero.
    int selectedIndex = (totalDuration - lastIndex) / 60;
    ChartSeries series = graphData.getSeries(3);
    
    // The point is checked against series 3's count, then mapped to its segment and clamped like
    // the other series.
    if(selectedIndex >= 0 && selectedIndex < series.getPointCount()) {
      if(selectedIndex < startLevels.size())
      {
        this.selectedIndex = ((Integer)startLevels.get(selectedIndex)).intValue() + offset;
      }
      else if(selectedIndex >= startLevels.size()
          && selectedIndex < startLevels.size() + middleLevels.size())
      {
        this.selectedIndex = ((Integer)middleLevels.get(selectedIndex - startLevels.size())).intValue() + offset;
      }
      else
      if(selectedIndex >= startLevels.size() + middleLevels.size()
          && selectedIndex < startLevels.size() + middleLevels.size() + endLevels.size())
      {
        this.selectedIndex = ((Integer)endLevels.get((selectedIndex - startLevels.size()) - middleLevels.size())).intValue() + offset;
      }
      this.selectedIndex = this.selectedIndex >= minLevel ? this.selectedIndex : minLevel;
      this.selectedIndex = this.selectedIndex <= maxLevel ? this.selectedIndex : maxLevel;
      
      // The highlight and the added point use the point position, with the clamped level as the y
      // value.
      series.highlight(selectedIndex);
      series.addPoint(selectedIndex, selectedIndex, this.selectedIndex);
    }
    graphicalView.d();
  }

  /**
   * Builds a renderer in the given colour with points and labels shown.
   */
  static SeriesRenderer createSeries(int color)
  {
    SeriesRenderer series = new SeriesRenderer();

    series.showPoints = true;
    series.color = color;
    series.showLabels = true;

    return series;
  }
  
  public final int computeLevel(int minLevel, int maxLevel)
  {
    double percentage = -1;
    // Uses the same position formula as drawChart, but bounds it by allLevelsCopy.
    int pos = (totalDuration - lastIndex) / 60;
    int difficulty = -1;

    if(pos >= 0 && pos < allLevelsCopy.size())
    {
      // The level plus offset is clamped to the fields this.minLevel and this.maxLevel. The
      // parameters of the same names are used only for the mapping below.
      difficulty = allLevelsCopy.get(pos) + offset;
      
      if(difficulty < this.minLevel) {
        difficulty = this.minLevel;
      }
      else if(difficulty > this.maxLevel) {
        difficulty = this.maxLevel;
      }
      
      
      // Outside mode 1 the level is read as a percentage of the caller's range: level 50 with a
      // range of 100..300 gives 50/100 × 200 + 100 = 200. Mode 1 returns the clamped level
      // unchanged.
      if(mode != 1) {
        StringBuilder levelLog = new StringBuilder();
        levelLog.append("maxLevel: ");
        levelLog.append(maxLevel);
        levelLog.append(" | minLevel: ");
        levelLog.append(minLevel);
        levelLog.append(" | difficulty: ");
        levelLog.append(difficulty);
        levelLog.append(" | total: ");
        levelLog.append((difficulty / 100F) * (maxLevel - minLevel) + minLevel);
        percentage = (difficulty / 100F) * (maxLevel - minLevel) + minLevel;
      } else {
        percentage = difficulty;
      }
    }
    // A position outside the list returns -1. The cast drops any fraction, so 200.9 becomes 200.
    return (int)percentage;
  }
}
