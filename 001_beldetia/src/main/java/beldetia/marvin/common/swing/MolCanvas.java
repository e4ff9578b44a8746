/*
 * Abstract canvas that turns mouse drags into zoom and rotation steps, written into a
 * caller-supplied CTransform3D. initDrag must run first: it records the press position and time
 * and clears the accumulated angles. zoomRotate, rotZ and rot3D then measure the pointer's offset
 * from that recorded point, never from the previous event, and divide angles by the painter's
 * scale.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * This JComponent is the abstract superclass of molecule rendering canvases
 * with navigation (zoom and rotation). Subclasses should implement
 * {@link #getPainter}, which is presumably the molecule rendering
 * object itself.
 */
public abstract class MolCanvas extends JComponent{
    
    private static final long serialVersionUID = -5462802359996287421L;
    
    /** A derived class should implement this method returning the 
     * molecule painter object, which is used for navigation. */
    public abstract MolPainter getPainter();

    protected int draggedPointerX, draggedPointerY;

    protected double dragPhi, dragPhiX, dragPhiY;
    
    private long dragWhen;

    protected void initDrag(MouseEvent ev){
        draggedPointerX = ev.getX();
        draggedPointerY = ev.getY();
        dragWhen = ev.getWhen();// ... in milliseconds
        dragPhi = 0.0;
        dragPhiX = 0.0;
        dragPhiY = 0.0;
    }    
    
    protected int getNavMode(){
        // Keeps only bits 3 to 5 (values 8, 16, 32) of the painter's display options.
        return getPainter().getCommon().getDispopts() & 0x38;
    }
    
    protected long getDragTime(MouseEvent ev){
        return ev.getWhen() - dragWhen;
    }
    
    protected void zoomRotate(MouseEvent ev, CTransform3D u, boolean enablerot){
        Dimension d = getSize();
        double dx = ev.getX()-draggedPointerX;
        double dy = ev.getY()-draggedPointerY;
        // Mostly vertical drags, or any drag when rotation is off, scale; e.g. dy=50 on a
        // 400-pixel-high canvas gives c=0.125, clamped to 0.1, so the scale is 1.1.
        if (Math.abs(dx)<=Math.abs(dy) || !enablerot){//zoom or scale
            double c = dy / d.height;
            if (c > 0.1) c = 0.1;
            if (c < -0.1) c = -0.1;
            u.setScale(1 + c);
        }else{ // rotZ
            double mag = getPainter().getScale();
            double phi = 0.5 * dx / mag;
            u.setRotation(0, 0, 1, phi);
        }	
    }
    
    protected void rotZ(MouseEvent ev, CTransform3D u){
        Dimension d = getSize();
        double mag = getPainter().getScale();
        // Vector from the canvas centre with y pointing up, made unit length unless under one
        // pixel; phi is its cross product with half the drag, e.g. at the right edge (rx=1, ry=0)
        // dragging up 20 pixels gives dy=10, phi=10/mag.
        double rx = ev.getX()-d.width/2, ry = d.height/2-ev.getY();
        double r = Math.sqrt(rx*rx + ry*ry);
        if (r >= 1){
            rx /= r;
            ry /= r;
        }
        double dx = 0.5*(ev.getX() - draggedPointerX), dy = 0.5*(draggedPointerY - ev.getY());
        double phi = (rx*dy - ry*dx) / mag;
        u.setRotation(0, 0, 1, phi);
    }
    
    protected void rot3D(MouseEvent ev, CTransform3D u){
        double mag = getPainter().getScale();
        // Vertical drag sets the x-axis angle and horizontal drag the y-axis angle; the rotation
        // axis is (xphi, yphi, 0) and its length is the angle, also summed into the dragPhi
        // fields.
        double xphi = 0.5 * (ev.getY()-draggedPointerY) / mag;
        double yphi = 0.5 * (ev.getX()-draggedPointerX) / mag;
        double phi = Math.sqrt(xphi * xphi + yphi * yphi);
        dragPhi += phi;
        dragPhiX += xphi;
        dragPhiY += yphi;
        u.setRotation(xphi, yphi, 0, phi);
    }

}
