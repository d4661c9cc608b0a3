package F;

import androidx.compose.runtime.Applier;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionContext;
import androidx.compose.runtime.CompositionLocal;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.ControlledComposition;
import androidx.compose.runtime.MovableContent;
import androidx.compose.runtime.MovableContentStateReference;
import androidx.compose.runtime.ProvidedValue;
import androidx.compose.runtime.RecomposeScope;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.tooling.CompositionData;
import java.util.List;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * The composer under the short member names the compiled UI classes call (x = getSkipping,
 * L = skipToGroupEnd, Q/p = replace groups, G/Z = remembered value ...). It wraps the composer
 * the runtime hands to a composable lambda and passes every call on to it.
 */
public final class q_2 implements Composer {
    public final Composer a;

    private q_2(Composer composer) {
        this.a = composer;
    }

    /** The composer passed as an Object, wrapped once. */
    public static q_2 of(Object composer) {
        return composer instanceof q_2 ? (q_2) composer : new q_2((Composer) composer);
    }

    public boolean x() { return a.getSkipping(); }
    public void L() { a.skipToGroupEnd(); }
    public Object k(CompositionLocal<?> local) { return a.consume(local); }
    public boolean f(Object value) { return a.changed(value); }
    public boolean g(boolean value) { return a.changed(value); }
    public boolean d(int value) { return a.changed(value); }
    public boolean h(Object value) { return a.changedInstance(value); }
    public Object G() { return a.rememberedValue(); }
    public void Z(Object value) { a.updateRememberedValue(value); }
    public void Q(int key) { a.startReplaceGroup(key); }

    /** Ends a node when true, a replace group when false. */
    public void p(boolean node) {
        if (node) a.endNode(); else a.endReplaceGroup();
    }

    public q_2 S(int key) { a.startRestartGroup(key); return this; }
    public void N() { a.startDefaults(); }
    public boolean w() { return a.getDefaultsInvalid(); }
    public void q() { a.endDefaults(); }
    public ScopeUpdateScope r() { return a.endRestartGroup(); }

    @Override public Applier<?> getApplier() { return a.getApplier(); }
    @Override public boolean getInserting() { return a.getInserting(); }
    @Override public boolean getSkipping() { return a.getSkipping(); }
    @Override public boolean getDefaultsInvalid() { return a.getDefaultsInvalid(); }
    @Override public RecomposeScope getRecomposeScope() { return a.getRecomposeScope(); }
    @Override public Object getRecomposeScopeIdentity() { return a.getRecomposeScopeIdentity(); }
    @Override public int getCompoundKeyHash() { return a.getCompoundKeyHash(); }
    @Override public void startReplaceableGroup(int key) { a.startReplaceableGroup(key); }
    @Override public void endReplaceableGroup() { a.endReplaceableGroup(); }
    @Override public void startReplaceGroup(int key) { a.startReplaceGroup(key); }
    @Override public void endReplaceGroup() { a.endReplaceGroup(); }
    @Override public void startMovableGroup(int key, Object dataKey) { a.startMovableGroup(key, dataKey); }
    @Override public void endMovableGroup() { a.endMovableGroup(); }
    @Override public void startDefaults() { a.startDefaults(); }
    @Override public void endDefaults() { a.endDefaults(); }
    @Override public Composer startRestartGroup(int key) { return a.startRestartGroup(key); }
    @Override public ScopeUpdateScope endRestartGroup() { return a.endRestartGroup(); }
    @Override public void insertMovableContent(MovableContent<?> value, Object parameter) { a.insertMovableContent(value, parameter); }
    @Override public void insertMovableContentReferences(List<Pair<MovableContentStateReference, MovableContentStateReference>> references) { a.insertMovableContentReferences(references); }
    @Override public void sourceInformation(String sourceInformation) { a.sourceInformation(sourceInformation); }
    @Override public void sourceInformationMarkerStart(int key, String sourceInformation) { a.sourceInformationMarkerStart(key, sourceInformation); }
    @Override public void sourceInformationMarkerEnd() { a.sourceInformationMarkerEnd(); }
    @Override public void skipToGroupEnd() { a.skipToGroupEnd(); }
    @Override public void deactivateToEndGroup(boolean changed) { a.deactivateToEndGroup(changed); }
    @Override public void skipCurrentGroup() { a.skipCurrentGroup(); }
    @Override public void startNode() { a.startNode(); }
    @Override public void startReusableNode() { a.startReusableNode(); }
    @Override public <T> void createNode(Function0<? extends T> factory) { a.createNode(factory); }
    @Override public void useNode() { a.useNode(); }
    @Override public void endNode() { a.endNode(); }
    @Override public void startReusableGroup(int key, Object dataKey) { a.startReusableGroup(key, dataKey); }
    @Override public void endReusableGroup() { a.endReusableGroup(); }
    @Override public void disableReusing() { a.disableReusing(); }
    @Override public void enableReusing() { a.enableReusing(); }
    @Override public int getCurrentMarker() { return a.getCurrentMarker(); }
    @Override public void endToMarker(int marker) { a.endToMarker(marker); }
    @Override public <V, T> void apply(V value, Function2<? super T, ? super V, Unit> block) { a.apply(value, block); }
    @Override public Object joinKey(Object left, Object right) { return a.joinKey(left, right); }
    @Override public Object rememberedValue() { return a.rememberedValue(); }
    @Override public void updateRememberedValue(Object value) { a.updateRememberedValue(value); }
    @Override public boolean changed(Object value) { return a.changed(value); }
    @Override public boolean changed(boolean value) { return a.changed(value); }
    @Override public boolean changed(char value) { return a.changed(value); }
    @Override public boolean changed(byte value) { return a.changed(value); }
    @Override public boolean changed(short value) { return a.changed(value); }
    @Override public boolean changed(int value) { return a.changed(value); }
    @Override public boolean changed(float value) { return a.changed(value); }
    @Override public boolean changed(long value) { return a.changed(value); }
    @Override public boolean changed(double value) { return a.changed(value); }
    @Override public boolean changedInstance(Object value) { return a.changedInstance(value); }
    @Override public void recordUsed(RecomposeScope scope) { a.recordUsed(scope); }
    @Override public void recordSideEffect(Function0<Unit> effect) { a.recordSideEffect(effect); }
    @Override public CompositionLocalMap getCurrentCompositionLocalMap() { return a.getCurrentCompositionLocalMap(); }
    @Override public <T> T consume(CompositionLocal<T> key) { return a.consume(key); }
    @Override public void startProviders(ProvidedValue<?>[] values) { a.startProviders(values); }
    @Override public void endProviders() { a.endProviders(); }
    @Override public void startProvider(ProvidedValue<?> value) { a.startProvider(value); }
    @Override public void endProvider() { a.endProvider(); }
    @Override public CompositionData getCompositionData() { return a.getCompositionData(); }
    @Override public void collectParameterInformation() { a.collectParameterInformation(); }
    @Override public CompositionContext buildContext() { return a.buildContext(); }
    @Override public CoroutineContext getApplyCoroutineContext() { return a.getApplyCoroutineContext(); }
    @Override public ControlledComposition getComposition() { return a.getComposition(); }
    @Override public void disableSourceInformation() { a.disableSourceInformation(); }
}
