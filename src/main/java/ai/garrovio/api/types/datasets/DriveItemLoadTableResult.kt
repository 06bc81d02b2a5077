/*
 * Carries a loaded cell view and its error messages; the variant row count and original view stay
 * null unless supplied.
 */
package ai.garrovio.api.types.datasets

import ai.garrovio.core.table.CellView

public data class DriveItemLoadTableResult(
    public val cellView: CellView,
    public val errors: List<String>,
    public val variantRowsCount: Int? = null,
    public val originalCellView: CellView? = null,
)
