package com.zalvevio.api.structure.base;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

/**
 * Base for facades that guard one ClcObject. The permission controller and application context are
 * optional and may be null.
 */
public abstract class AbstractFacade implements Facade {

    /**
     * Fallback controller used when no external controller is set. It reports every permission as
     * denied and reserved, and none as notify or warn. Its reason is the operation name.
     */
    private static class FacadePermissionController implements PermissionController
    {
        private String reason;


        public FacadePermissionController ( String reason )
        {
            this.reason = reason;
        }


        public String getReason ()
        {
            return reason;
        }


        public Permissions getDeniedPermissions ( ClcObject clcObject, Object permissionSeeker )
        {
            return Permissions.ALL_PERMISSIONS;
        }


        public Permissions getNotifyPermissions ( ClcObject clcObject, Object permissionSeeker )
        {
            return Permissions.NO_PERMISSIONS;
        }


        @Override
        public Permissions getReservedPermissions ( ClcObject clcObject, Object permissionSeeker )
        {
            return Permissions.ALL_PERMISSIONS;
        }


        public Permissions getWarnPermissions ( ClcObject clcObject, Object permissionSeeker )
        {
            return Permissions.NO_PERMISSIONS;
        }
    }


    /**
     * Constructor shall be called by derived classes, to make sure the necessary
     * external dependencies (handled by this class) are available.
     *
     * @param facadeObject                    The {@link ClcObject} that have to be protected with this facade
     * @param permissionController            Optional permission controller if any external controllers apply
     * @param applicationContext  Optional application context
     */
    protected AbstractFacade ( ClcObject facadeObject,
                               PermissionController permissionController,
                               ApplicationContext applicationContext )
    {
        this.permissionController = permissionController;
        this.applicationContext = applicationContext;
        this.facadeObject = facadeObject;
    }

    /**
     * Determine whether the facade Object can be accessed with the given
     * permissions or not.
     *
     * @param operationName The operation that is predominantly associated with this facade
     * @return the permission controller in use
     * @throws ProjectFacade.PermissionException when object cannot be
     *                                        accessed with the given permission parameters.
     */
    protected PermissionController getPermissions ( String operationName ) throws ProjectFacade.PermissionException
    {
        // An external controller is returned as it is and is never registered on the object here.
        PermissionController pc = this.permissionController;
        if ( pc == null ) {
            // Without one, each call registers a new fallback controller on the object. The object
            // must accept it or the call fails. The caller should release it through
            // removePermissionController.
            pc = new FacadePermissionController( operationName );
            StringBuffer sb = new StringBuffer();
            if ( !PermissionToolsBasic.addPermissionControllerIfAllowed( facadeObject, pc, sb ) )
            {
                String errorMessage = sb.toString();
                // Where controllers deny what the fallback wants to reserve, the refusal text is
                // replaced with a listing of those controllers.
                errorMessage = getSimpleMessage( facadeObject, errorMessage, pc );
                throw new ProjectFacade.PermissionException( errorMessage );
            }
            return pc;
        } else {
            return pc;
        }
    }

    public static String getSimpleMessage ( ClcObject object, String errorMessage, PermissionController permissionController )
    {
        // Holding the object's monitor keeps the reservation lookup and the deny lookup consistent
        // with other code that locks the same object.
        synchronized (object)
        {
            Permissions willReserve = permissionController.getReservedPermissions( object, permissionController );

            PermissionToolsBasic.PermissionsAndControllers denyingWillReserve = PermissionToolsBasic.getDenies( object, willReserve, permissionController );
            // With no denying controllers (null or empty), the incoming message is returned
            // unchanged.
            if ( denyingWillReserve != null && !denyingWillReserve.controllers.isEmpty() )
            {
                errorMessage = PermissionToolsBasic.getPermissionString( denyingWillReserve ).toString();
            }
        }
        return errorMessage;
    }

    protected void setPermissionController ( PermissionController pc )
    {
        this.permissionController = pc;
    }


    protected ApplicationContext getApplicationContext ()
    {
        return applicationContext;
    }

    protected void removePermissionController ( PermissionController pc )
    {
        assert pc != null : "Permission was null";

        // The controller held in the field is never detached here. Only per-call controllers from
        // getPermissions are removed from the object.
        if ( pc != this.permissionController ) {
            facadeObject.removePermissionController( pc );
        }
    }


    // Instance variables
    private PermissionController permissionController;
    private ClcObject facadeObject;
    private ApplicationContext applicationContext;
}
