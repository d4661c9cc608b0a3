/*
 * Lets one class stand for several bound no-argument view model references. The base class keeps
 * the receiver, name and signature for equality, and invoke picks the method by kind.
 */
package W;

import app.vpn.ui.SubscriptionViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.reflect.KFunction;

/**
 * Bound no-argument references to the view model's methods; kind picks the method (4
 * deleteConfiguration, 5 cancelReplacingConfiguration, 6 acceptVpnDisclosure, 7
 * onSaveAndStartClicked, 8 onPowerClicked, 9 refreshConfiguration).
 */
public final class e_2 extends FunctionReferenceImpl implements Function0, KFunction {
    private final int kind;

    public e_2(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // The bound receiver must be a SubscriptionViewModel, since it is cast to one on every
        // call.
        SubscriptionViewModel viewModel = (SubscriptionViewModel) getBoundReceiver();
        switch (kind) {
            case 4: viewModel.deleteConfiguration(); break;
            case 5: viewModel.cancelReplacingConfiguration(); break;
            case 6: viewModel.acceptVpnDisclosure(); break;
            case 7: viewModel.onSaveAndStartClicked(); break;
            case 8: viewModel.onPowerClicked(); break;
            // Every kind not listed above, not only 9, calls refreshConfiguration.
            default: viewModel.refreshConfiguration(); break;
        }
        return Unit.INSTANCE;
    }
}
