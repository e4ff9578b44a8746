/*
 * Components that fire an MAction supply the target it records as current.
 */
package beldetia.marvin.common.swing;

public interface MActionComponent {
    public void removeFromAction();    
    
    public Object getCurrentTarget();
}
