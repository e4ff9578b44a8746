/*
 * Runs a 2D or 3D clean over every cell of a ViewPanel on its own thread. callback stores the
 * panel and dimension from its argument array and starts the thread. run cleans cells by index and
 * shows a progress dialog only for more than one molecule.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.view.swing.ViewPanel;

/**
* Custom module for creating progress popup window and running the clean
* module embedded in another thread.
*/
public class CleanTable extends Thread implements CallbackIface
{
	private ViewPanel mpan;
	private int cleandim;

	//////////////////////////////////////////////////////////////////////
	// customization methods

	public Object callback(String method,Object arg) {
		Object[] args=(Object[])arg;
		mpan=(ViewPanel)args[0];
		cleandim=((Integer)args[1]).intValue();
		// A Thread can start only once, so a second callback on the same object throws
		// IllegalThreadStateException.
		start();
		return null;
	}

	public void run() {
		MProgressMonitor pm=null;
		int n0=mpan.getMolCount();
		int n=n0;
		if(n0>1) {
			pm=new MDialogProgressMonitor
				(mpan,
				 "Cleaning molecule table",
				 cleandim==3? 2:1);
			pm.initProgressMonitor("~%k of %M cells cleaned",0,n0);
		}
		try {
			boolean cancelled=false;
			for(int i=0;i<n && !cancelled;i++) {
				if(pm!=null) {
					pm.setProgressValue(i);
					if(pm.isCanceled()) {
						cancelled=true;
					}
				}
				// A false result from clean0 ends the loop.
				cancelled=!mpan.clean0
					(i,cleandim,cleandim==3,pm!=null? pm.getChild():null);
				// update pm max value if cell number has changed
				n=mpan.getMolCount();
				if(n!=n0 && pm!=null) {
					pm.setMaximum(n);
				}
			}
			if(pm!=null) {
				pm.setProgressValue(pm.getMaximum());
			}
		}
		catch(SecurityException sex) {
			mpan.firewallError(sex,null);
		}
		catch(Throwable ex) {
			mpan.error("Error in module Clean"+cleandim+"D",ex);
		}
		finally {
			if(pm!=null) {
				pm.setProgressValue(n);
			}
		}
	}

} // CleanTable
