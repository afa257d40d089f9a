package Braratia.DataBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Panel that shows a Batch as a table: one row a record (image, template, then its values), its
 * text coloured by the status of the record's files.
 */
public class DataSetPanel extends JPanel
{

	public DataSetPanel()
	{
		setLayout(new BorderLayout());
		table.setDefaultRenderer(Object.class, new StatusRenderer());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public void setBatch(Batch b)
	{
		batch = b;
		model.fireTableStructureChanged();
	}

	public Batch getBatch()
	{
		return batch;
	}

	/**
	 * Red if either file is invalid, black if both exist, grey otherwise.
	 */
	protected Color getRecordColour(int row)
	{
		int image = batch.getImageFileStatus(row);
		int template = batch.getTemplateFileStatus(row);
		if (image == Batch.status_invalid || template == Batch.status_invalid)
		{
			return Batch.colour_invalid;
		}
		if (image == Batch.status_exists && template == Batch.status_exists)
		{
			return Batch.colour_exists;
		}
		return Batch.colour_unknown;
	}

	/**
	 * Columns 0 and 1 are the file names, the rest the batch's own columns.
	 */
	protected class BatchTableModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			return batch.size();
		}

		@Override
		public int getColumnCount()
		{
			return batch.getNoColumns() + 2;
		}

		@Override
		public String getColumnName(int col)
		{
			if (col == 0)
			{
				return Batch.imagesHeaderName;
			}
			if (col == 1)
			{
				return Batch.templateHeaderName;
			}
			return batch.getColumnHeader(col - 2);
		}

		@Override
		public Object getValueAt(int row, int col)
		{
			if (col == 0)
			{
				return batch.getImageFileName(row);
			}
			if (col == 1)
			{
				return batch.getTemplateFileName(row);
			}
			return batch.get(row, col - 2);
		}
	}

	protected class StatusRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int col)
		{
			Component c = super.getTableCellRendererComponent(t, value, selected, focus, row, col);
			c.setForeground(getRecordColour(row));
			return c;
		}
	}

	protected Batch batch = new Batch();
	protected BatchTableModel model = new BatchTableModel();
	protected JTable table = new JTable(model);
}
