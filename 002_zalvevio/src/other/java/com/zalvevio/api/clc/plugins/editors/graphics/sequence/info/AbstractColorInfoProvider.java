/*
 * Keeps two gradient models, one for foreground colors and one for background colors, built from
 * the same gradients and start and end strings. Each model is shown in its own parameter panel
 * through a GradientChooser. One shared listener turns gradient and limit edits in either model
 * into a color-change event, and it forwards where a change starts and ends, so this provider's
 * listeners follow both models. State saving and factory reset always handle the two models
 * together.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;

public abstract class AbstractColorInfoProvider extends AbstractInfoProvider {
	
	

    protected ColorGradientModel fgColorModel, bgColorModel;
	private static final String KEY_FG_COLOR_MODEL = "fgColorModel"; //$NON-NLS-1$
	private static final String KEY_BG_COLOR_MODEL = "bgColorModel"; //$NON-NLS-1$
	protected ParameterPanel fgColorPanel, bgColorPanel;
	
	public AbstractColorInfoProvider(WorkbenchManager manager, ColorGradient[] gradients, String initialStart, String initialEnd) {
		super(manager);
		// Gradient and limit changes both map to fireColorChange; the starting and ending calls
		// let listeners see where a change begins and ends.
		GradientModelAdapter l = new GradientModelAdapter() {
			@Override
			public void gradientChanged() {
				fireColorChange();
			}
			@Override
			public void limitChanged() {
				fireColorChange();
			}

			@Override
			public void changeStarting() {
				fireChangeStarting();
			}

			@Override
			public void changeEnding() {
				fireChangeEnding();
			}
		};
		
		fgColorModel = new ColorGradientModel(gradients, initialStart, initialEnd);
		fgColorModel.addListener(l);
		bgColorModel = new ColorGradientModel(gradients, initialStart, initialEnd);
		// The background model is set to gradient index 4, the same index that
		// setToFactoryInternal restores.
		bgColorModel.setSelected(4);
		bgColorModel.addListener(l);
		
		fgColorPanel = new ParameterPanel();
		fgColorPanel.addPair(new GradientChooser(fgColorModel));
		
		bgColorPanel = new ParameterPanel();
		bgColorPanel.addPair(new GradientChooser(bgColorModel));
	}

    protected ColorGradient[] getGradients() {
        return fgColorModel.getGradients();
    }

    public Component getFgColorComponent() {
        return fgColorPanel;
    }
    
    public Component getBgColorComponent() {
        return bgColorPanel;
    }

    /**
     * Both models receive the strings from getStartString and getEndString, which subclasses may
     * override; by default these read back the foreground model's own strings.
     */
    protected final void updateStartEndString() {
        String startString = getStartString();
        String endString = getEndString();
        fgColorModel.setStartEndStrings(startString, endString);
        bgColorModel.setStartEndStrings(startString, endString);
    }

    protected String getStartString() {
        return fgColorModel.getStartString();
    }

    protected String getEndString() {
        return fgColorModel.getEndString();
    }	
    
	@Override
	public void loadModel(State state) {
		fgColorModel.setState(state.getChild(KEY_FG_COLOR_MODEL));
		bgColorModel.setState(state.getChild(KEY_BG_COLOR_MODEL));
	}
	
	@Override
	public State saveModel() {
		State s = super.saveModel();
		s.put(KEY_FG_COLOR_MODEL, fgColorModel.getState());
		s.put(KEY_BG_COLOR_MODEL, bgColorModel.getState());
		return s;
	}

    @Override
    protected void setToFactoryInternal() {
        fgColorModel.setStart(0);
        fgColorModel.setEnd(1);
        fgColorModel.setSelected(0);
        
        bgColorModel.setStart(0);
        bgColorModel.setEnd(1);
        bgColorModel.setSelected(4);
    }
}
