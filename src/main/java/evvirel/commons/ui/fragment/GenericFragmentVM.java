/*
 * Starts a UI loading config's load by passing a VMRunnable to packResult, connecting the config
 * to a StateLiveData through AsyncProxy and exposing its cancel hook as an mvvm Cancelable.
 */
package evvirel.commons.ui.fragment;

import evvirel.commons.mvvm.ActionHandler;
import evvirel.commons.mvvm.BaseViewModel;
import evvirel.commons.mvvm.Cancelable;
import evvirel.commons.mvvm.StateLiveData;
import evvirel.commons.mvvm.VMRunnable;
import evvirel.commons.ui.UILoadingConfig;

public class GenericFragmentVM extends BaseViewModel {
    /**
     * 界面加载配置
     */
    public StateLiveData<Object> loadingConfigData = null;

    public ActionHandler loadLoadingConfig(StateLiveData curData,
                                           UILoadingConfig config,
                                           UILoadingConfig.LoadingType loadingType) {
        return packResult(new VMRunnable() {
            @Override
            public Cancelable run(ActionHandler handler) {
                // The proxy shares the handler given to this run, so results reach curData only
                // while that handler's completeIfLoading() accepts them.
                AsyncProxy proxy = new AsyncProxy(curData, handler);
                UILoadingConfig.Cancelable cancelable = config.onLoading(loadingType, proxy);
                // A config with nothing to cancel returns null, and that null is returned as is
                // rather than wrapped.
                if (cancelable == null) {
                    return null;
                }
                return new Cancelable() {
                    @Override
                    public void cancel() {
                        cancelable.cancel();
                    }
                };
            }
        });
    }
}
