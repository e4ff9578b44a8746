/*
 * Draws a histogram of one property for one wrapped cluster node and also acts as the table cell
 * renderer for such panels. A panel built from a node and a property index counts the node's
 * values into six intervals between the property's min and max, shows them as bars and turns
 * intervals with marked items red. The renderer instance from getMChartPanelCellRenderer draws
 * nothing itself: it returns the cell value, which must be a ChartPanel, after giving it a border.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.gui.MWrapNode;

import com.objectplanet.chart.BarChart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ChartPanel extends JPanel implements TableCellRenderer{

    private MWrapNode wrapNode = null;
    private int propertyNumber;
    private int intervalCount = DEFAULT_INTERVAL_COUNT;
    BarChart chart = null;

    final static public int DEFAULT_INTERVAL_COUNT = 6;

    private ChartPanel(){
        super();
    }

    public ChartPanel(MWrapNode wrpNode, int propNumber){
        super();
        wrapNode = wrpNode;
        propertyNumber = propNumber;
        initChart();
    }

    protected void finalize() throws Throwable{
        super.finalize();
        wrapNode = null;
        chart = null;
        removeAll();
    }

    private void initChart(){
        setLayout(new BorderLayout());

        chart = new BarChart(intervalCount);
        chart.setValueLinesOn(true);
        chart.setBarWidth(1);

        chart.setBackground(TreeTable.shadeColor);
        chart.setSampleColor(0, ClusterViewer.MARK_COLOR);


        // Nodes without children get an empty panel, because no counts are computed and no chart
        // is added.
        if (wrapNode.getChildCount() > 0){
            try {
            MBaseNode baseNode = wrapNode.getNode();
           int[] valuesInIntervalCount = baseNode.getGraph().getPropertyInIntervalCountsNodeLevel(
                                  wrapNode.getPropertyKey(propertyNumber),
                                   baseNode,
                                   wrapNode.getPropertyMin(propertyNumber),
                                   wrapNode.getPropertyMax(propertyNumber), intervalCount);
            boolean[] areSelectedInIntervals = baseNode.getGraph().isMarkedInIntervals();

            if (valuesInIntervalCount != null){
               double[] values = new double[valuesInIntervalCount.length];
               double sum = 0.0;
               // The counts become doubles for the chart and are summed so the value axis spans
               // the total. For example, counts 2,0,3,1,0,4 give a sum of 10 and a range of 0 to
               // 10.
               for (int i = 0; i < values.length; i++) {
                   values[i] = valuesInIntervalCount[i];
                   sum += values[i];
               }

               // Sample colour 0 now holds the mark colour, so unmarked bars use it.
               // areSelectedInIntervals must hold at least intervalCount flags.
               Color c = chart.getSampleColor(0);
               for (int j = 0; j < intervalCount; j++)
               {
                   if (areSelectedInIntervals[j]) chart.setSampleColor(j, Color.red);
                   else chart.setSampleColor(j, c);
               }

               chart.setRange(0, sum);
               chart.setSampleValues(0, values);

               chart.setBarLabelsOn(true);
               chart.setMultiColorOn(true);
               // Only the first and last bars are labelled, with the formatted min and max, and
               // the inner labels stay empty.
               String[] labels = new String[intervalCount];
               Arrays.fill(labels, "");
               labels[0] = TreeTableModel.format(wrapNode.getPropertyMin(propertyNumber));
               labels[labels.length-1] = TreeTableModel.format(wrapNode.getPropertyMax(propertyNumber));
               chart.setBarLabels(labels);
               add("Center", chart);
            }

            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    public static ChartPanel getMChartPanelCellRenderer(){
        return new ChartPanel();
    }

    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column){
       ((ChartPanel) value).setBorder(BorderFactory.createMatteBorder(0,0,1,1,table.getGridColor()));

       return (ChartPanel) value;
    }

}
