/*
 * The callbacks EnhancedBatchProcess calls: initialise first, then process per row until one
 * returns false, then finish.
 */
package Braratia.DataBase;

public interface EnhancedBatchable {

	public boolean process(BatchProcessData data);

	public boolean initialise(int totalCount);

	public void finish();

	public String getName();

	public boolean readImage();
	public boolean writeImage();
	public boolean readTemplate();
	public boolean writeTemplate();
	public boolean parallelizable();
}
