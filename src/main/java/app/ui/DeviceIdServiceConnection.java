/*
 * Turns a bound service into a RemoteCallback for CommunityApiClient. On connect it converts the
 * IBinder and stores the result in the owner's extra field, and on disconnect it clears that field
 * so the owner no longer holds the old callback.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

public final class DeviceIdServiceConnection implements ServiceConnection {
   public final CommunityApiClient owner;

   public DeviceIdServiceConnection(CommunityApiClient owner) {
      this.owner = owner;
   }

   @Override
   public final synchronized void onServiceConnected(ComponentName name, IBinder binder) {
      CommunityApiClient target = this.owner;
      RemoteCallback callback;
      if (binder == null) {
         callback = null;
      } else {
         // An in-process service returns its own RemoteCallback here; a binder from another
         // process gives null and is wrapped in a DeviceIdProxy instead.
         IInterface localInterface = binder.queryLocalInterface("com.zui.deviceidservice.IDeviceidInterface");
         if (localInterface != null && localInterface instanceof RemoteCallback) {
            callback = (RemoteCallback) localInterface;
         } else {
            // Remote binder: wrap it in a proxy
            DeviceIdProxy proxy = new DeviceIdProxy();
            proxy.binder = binder;
            callback = proxy;
         }
      }
      target.extra = callback;
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      CommunityApiClient target = this.owner;
      target.extra = null;
   }
}
