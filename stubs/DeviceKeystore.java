// 替身（stand-in）：设备的 Android Keystore，Robolectric 里没有它。install() 注册 AndroidKeyStore 提供者：
// 密钥库是 JDK 的空 JKS，AES 密钥生成器给出随机的 256 位密钥，只留在本次运行的内存里。
package stubs;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DeviceKeystore extends KeyGeneratorSpi {

    public static void install() {
        Provider p = new Provider("AndroidKeyStore", "1", "") {};
        p.put("KeyStore.AndroidKeyStore", "sun.security.provider.JavaKeyStore$JKS");
        p.put("KeyGenerator.AES", DeviceKeystore.class.getName());
        Security.addProvider(p);
    }

    @Override protected void engineInit(SecureRandom random) {}

    /**
     * This ignores the spec, whereas Android Keystore stores the generated key under the spec's
     * alias.
     */
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {}

    @Override protected void engineInit(int bits, SecureRandom random) {}

    @Override protected SecretKey engineGenerateKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return new SecretKeySpec(key, "AES");
    }
}
