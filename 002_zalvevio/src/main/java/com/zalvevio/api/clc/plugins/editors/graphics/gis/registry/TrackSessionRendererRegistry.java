package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;

public interface TrackSessionRendererRegistry {
    /**
     * Factories of renderers are registered for a specific TrackSession class represented by the sessionClazz.
     *
     * @param sessionClazz Session class, extending TrackSession.
     * @param factory      Factory for handling any implementation of the session class.
     */
    <R extends TrackSessionRenderer<R>, P extends TrackSessionRendererPresentationModel<R>> void  register(Class<? extends TrackSession<?>> sessionClazz, RendererFactory<R, P> factory);

    TrackSessionRenderer<?> createRenderer(ActiveRenderingContext rc, BackgroundRenderingContext brc, TrackSession<?> session, TrackSessionViewModelProvider vmProvider, RendererConfiguration configuration);

    /**
     * Factory for R type renderers.
     */
    interface RendererFactory<R extends TrackSessionRenderer<R>, P extends TrackSessionRendererPresentationModel<R>> {

        /**
         * Create an instance of a renderer
         *
         * @param rc                    Active context for immediate screen rendering and interaction.
         * @param backgroundContext     Background context for data access.
         * @param session               The main session.
         * @param trackViewModel        Provider of the view models.
         * @param rendererConfiguration Configuration context for track.
         * @return the renderer.
         */
        R createRenderer(ActiveRenderingContext rc, BackgroundRenderingContext backgroundContext, TrackSession<?> session, TrackSessionViewModelProvider trackViewModel, RendererConfiguration rendererConfiguration);
    }
}
