package app.profile;

import io.nekohasekai.libbox.Libbox;

public final class CheckConfigCoroutine extends A1.j_2 implements H1.e_2 {
    public final String $configText;

    public CheckConfigCoroutine(String configText, y1.d_2 completion) {
        super(2, completion);
        this.$configText = configText;
    }

    @Override
    public final y1.d_2 create(Object obj, y1.d_2 completion) {
        return new CheckConfigCoroutine(this.$configText, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CheckConfigCoroutine checkConfigCoroutine = (CheckConfigCoroutine) create((S1.y_2) obj, (y1.d_2) obj2);
        u1.D_2 unit = u1.D_2.a;
        // The body never suspends, so its result is dropped and Unit is returned directly.
        checkConfigCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        z1.a_2 suspended = z1.a_2.COROUTINE_SUSPENDED;
        a.a_2.h0(obj);
        // Any failure from checkConfig propagates out of the coroutine; completing means the check
        // passed.
        Libbox.checkConfig(this.$configText);
        return u1.D_2.a;
    }
}
