package unnamed;

/**
 * Used for validating charts dataset and rendering consistency.
 */
public final class DatasetRendererValidator {

    /**
     * Validates the consistency between dataset and renderer.
     *
     * @param dataSet
     *        the chart dataSet
     *
     * @param renderer
     *        the chart renderer
     *
     * @throws IllegalArgumentException
     *         when dataSet or renderer is null or the number of series doesn't match
     */

    @SuppressWarnings("MethodCanBeVariableArityMethod")
    public static void validateSeriesCount(ChartDataset dataSet, ChartRenderer2 renderer) {

        // The null checks come first, and || short-circuits, so the series counts are never read
        // from a null argument.
        if ((dataSet == null) || (renderer == null) || (dataSet.getSeriesCount() != renderer.getSeriesRendererCount())) {

            // Renderer and DataSet must be non null and their number of series must match.
            throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number"
                + " of series");
        }
    }

}
