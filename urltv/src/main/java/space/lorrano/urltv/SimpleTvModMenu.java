/*
 * Gives Mod Menu its config screen, choosing at each opening between advanced settings when media
 * dependencies are ready and the setup screen when they are not.
 */
package space.lorrano.urltv;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SimpleTvModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> MediaDependencies.ready()
                ? new TvAdvancedSettingsScreen(UrlTvClient.manager(), parent)
                : new MediaSetupScreen(parent);
    }
}
