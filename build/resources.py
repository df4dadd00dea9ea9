#!/usr/bin/env python3
"""Build step (run by maven-antrun in generate-sources): the Android part of the Maven build.

1. unpacks each AAR that maven-dependency-plugin copied to target/aar/<artifact>/;
2. rewrites the AARs' res/ so that Debian's aapt v1 (API 29 framework) accepts it;
3. pins every resource that src/main/res defines to the id the committed R.java gives it (public.xml);
4. packages src/main/res with the libraries' res into target/resources.ap_ and compiles aapt's R plus
   each library's R (names from its R.txt, ids from aapt's final R.txt) into target/r-classes;
5. writes target/aar/jars.properties (class path of the unpacked jars), Robolectric's test_config.properties,
   and the hosts file and certificates through which the stand-in backend (stubs/backend) is reached.
Usage: resources.py <basedir> <java.home> <backend ip>
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

BASE, JAVA_HOME, BACKEND_IP = sys.argv[1], sys.argv[2], sys.argv[3]
T = os.path.join(BASE, 'target')
AAR = os.path.join(T, 'aar')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src/main/res')
COMMITTED_R = os.path.join(BASE, 'src/main/java/com/telrator/idspace/R.java')


def run(*cmd):
    subprocess.run(cmd, check=True)


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x0101\w+ android:attr/(\w+):', out))


def unpack():
    libs = []
    for d in sorted(glob.glob(os.path.join(AAR, '*'))):
        aars = glob.glob(os.path.join(d, '*.aar'))
        if not aars:
            continue
        x = os.path.join(d, 'x')
        if not os.path.exists(x + '.done'):
            shutil.rmtree(x, ignore_errors=True)
            with zipfile.ZipFile(aars[0]) as z:
                for n in z.namelist():
                    if n in ('classes.jar', 'R.txt', 'AndroidManifest.xml') or n.startswith(('libs/', 'res/')):
                        z.extract(n, x)
            open(x + '.done', 'w').close()
        libs.append(x)
    return libs


def rewrite_res(x, public_attrs):
    """Copies x/res to x/res2 with the rewrites aapt v1 needs (build-notes.md)."""
    src, dst = os.path.join(x, 'res'), os.path.join(x, 'res2')
    if not os.path.isdir(src):
        return None
    if os.path.exists(dst + '.done'):
        return dst
    shutil.rmtree(dst, ignore_errors=True)
    os.makedirs(dst)
    macros = {}
    for f in glob.glob(os.path.join(src, 'values*/*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2).strip()

    def fw_ok(m):
        return m.group(1) in public_attrs

    for folder in os.listdir(src):
        q = re.search(r'-v(\d+)', folder)
        if q and int(q.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            p = os.path.join(src, folder, name)
            out = os.path.join(dst, folder, name)
            if not name.endswith('.xml'):
                shutil.copy(p, out)
                continue
            s = open(p, encoding='utf-8').read()
            s = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
            if folder.startswith('values'):
                s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', s)
                s = re.sub(r'<attr\b[^>]*?\bname="android:(\w+)"[^>]*/>',
                           lambda m: re.sub(r'\sformat="[^"]*"', '', m.group(0)) if fw_ok(m) else '', s)
                s = re.sub(r'<attr\b[^>]*?\bname="android:(\w+)"[^>]*[^/]>.*?</attr>',
                           lambda m: m.group(0) if fw_ok(m) else '', s, flags=re.S)
                s = re.sub(r'<item name="android:(\w+)"[^>]*>.*?</item>',
                           lambda m: m.group(0) if fw_ok(m) else '', s, flags=re.S)
                s = re.sub(r'<item name="android:(\w+)"[^>]*/>', lambda m: m.group(0) if fw_ok(m) else '', s)
                s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                           r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
            else:
                s = s.replace('"@id/', '"@+id/')
            open(out, 'w', encoding='utf-8').write(s)
    open(dst + '.done', 'w').close()
    return dst


def committed_ids():
    ids, cls = {}, None
    for line in open(COMMITTED_R, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            cls = m.group(1)
        m = re.match(r'\s*public static int (\w+) = (\d+);', line)
        if m and cls not in ('attr', 'anim', 'styleable'):
            ids[(cls, m.group(1))] = int(m.group(2))
    return ids


def defined_resources(res):
    """(type, field name) -> resource name, for what res/ defines."""
    found = {}
    for folder in sorted(os.listdir(res)):
        kind = folder.split('-')[0]
        for name in sorted(os.listdir(os.path.join(res, folder))):
            p = os.path.join(res, folder, name)
            if kind != 'values':
                found[(kind, name.split('.')[0])] = name.split('.')[0]
            if name.endswith('.xml'):
                s = open(p, encoding='utf-8').read()
                for i in re.findall(r'@\+id/(\w+)', s):
                    found[('id', i)] = i
                if kind == 'values':
                    for tag, n in re.findall(r'<(string|color|string-array|integer-array|array|style|dimen|bool|integer)\s+name="([^"]+)"', s):
                        t = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                        found[(t, n.replace('.', '_'))] = n
                    for t, n in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', s):
                        found[(t, n)] = n
    return found


def app_res_with_public():
    dst = os.path.join(T, 'res-app')
    shutil.rmtree(dst, ignore_errors=True)
    shutil.copytree(APP_RES, dst)
    ids = committed_ids()
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- written by build/resources.py from R.java -->', '<resources>']
    for (t, field), name in sorted(defined_resources(APP_RES).items()):
        if (t, field) in ids:
            if t == 'id':  # aapt v1 pins an id only where values define it, not a layout's @+id
                lines.append(f'  <item type="id" name="{name}"/>')
            lines.append(f'  <public type="{t}" name="{name}" id="0x{ids[(t, field)]:08x}"/>')
    lines.append('</resources>')
    os.makedirs(os.path.join(dst, 'values'), exist_ok=True)
    open(os.path.join(dst, 'values', 'public.xml'), 'w').write('\n'.join(lines) + '\n')
    return dst


def parse_rtxt(path):
    entries, arrays = {}, {}
    for line in open(path, encoding='utf-8'):
        p = line.split(None, 3)
        if len(p) < 4:
            continue
        if p[0] == 'int[]':
            arrays[p[2]] = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', p[3])]
        else:
            entries[(p[1], p[2])] = p[3].strip()
    return entries, arrays


def library_r(libs, final_txt, gen):
    final, _ = parse_rtxt(final_txt)
    packages = {}
    for x in libs:
        rtxt, man = os.path.join(x, 'R.txt'), os.path.join(x, 'AndroidManifest.xml')
        if not os.path.exists(rtxt) or not os.path.exists(man):
            continue
        pkg = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read()).group(1)
        entries, arrays = parse_rtxt(rtxt)
        packages.setdefault(pkg, ({}, {}))
        packages[pkg][0].update(entries)
        packages[pkg][1].update(arrays)
    for pkg, (entries, arrays) in packages.items():
        if pkg == 'com.telrator.idspace':
            continue
        types = {}
        for (t, n), v in entries.items():
            if t != 'styleable':
                types.setdefault(t, []).append(f'    public static int {n} = {final.get((t, n), "0")};')
        styl = []
        owner = {}
        for (t, n), v in entries.items():
            if t == 'styleable' and v.isdigit():
                parents = [a for a in arrays if n.startswith(a + '_')]
                if parents:
                    owner.setdefault(max(parents, key=len), []).append((n, int(v)))
        for name, values in arrays.items():
            children = [(n[len(name) + 1:], v) for n, v in owner.get(name, []) if v < len(values)]
            attrs = []
            for attr, idx in children:
                if values[idx] >> 24 == 0x01:
                    attrs.append((values[idx], attr))
                else:
                    attrs.append((int(final.get(('attr', attr), '0'), 16) if ('attr', attr) in final else 0, attr))
            attrs.sort()
            styl.append(f'    public static int[] {name} = {{ {", ".join(hex(a) for a, _ in attrs)} }};')
            styl += [f'    public static int {name}_{attr} = {i};' for i, (_, attr) in enumerate(attrs)]
        if styl:
            types['styleable'] = styl
        src = [f'package {pkg};', 'public final class R {']
        for t, fields in sorted(types.items()):
            src.append(f'  public static final class {t} {{')
            src += sorted(set(fields), key=fields.index)
            src.append('  }')
        src.append('}')
        d = os.path.join(gen, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        open(os.path.join(d, 'R.java'), 'w').write('\n'.join(src) + '\n')


def backend_certs():
    d = os.path.join(T, 'backend')
    os.makedirs(d, exist_ok=True)
    hosts_txt = os.path.join(BASE, 'stubs/backend/hosts.txt')
    hosts = [h.strip() for h in open(hosts_txt) if h.strip() and not h.startswith('#')] if os.path.exists(hosts_txt) else []
    open(os.path.join(d, 'hosts'), 'w').write('127.0.0.1 localhost\n' + ''.join(f'{BACKEND_IP} {h}\n' for h in hosts))
    stamp = os.path.join(d, 'hosts.stamp')
    if os.path.exists(stamp) and open(stamp).read() == ','.join(hosts):
        return
    for f in ('server.p12', 'trust.p12', 'server.cer'):
        if os.path.exists(os.path.join(d, f)):
            os.remove(os.path.join(d, f))
    keytool = os.path.join(JAVA_HOME, 'bin', 'keytool')
    san = ','.join('dns:' + h for h in hosts + ['localhost'])
    run(keytool, '-genkeypair', '-keystore', os.path.join(d, 'server.p12'), '-storetype', 'PKCS12', '-storepass',
        'changeit', '-alias', 'backend', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
        '-dname', 'CN=idspace backend stand-in', '-ext', 'SAN=' + san)
    run(keytool, '-exportcert', '-keystore', os.path.join(d, 'server.p12'), '-storepass', 'changeit',
        '-alias', 'backend', '-file', os.path.join(d, 'server.cer'))
    run(keytool, '-importcert', '-noprompt', '-keystore', os.path.join(d, 'trust.p12'), '-storetype', 'PKCS12',
        '-storepass', 'changeit', '-alias', 'backend', '-file', os.path.join(d, 'server.cer'))
    open(stamp, 'w').write(','.join(hosts))


def main():
    libs = unpack()
    public_attrs = framework_attrs()
    lib_res = [r for r in (rewrite_res(x, public_attrs) for x in libs) if r]
    digest = hashlib.sha1()
    for root in (APP_RES, MANIFEST, COMMITTED_R):
        for f in sorted(glob.glob(root + '/**', recursive=True)) if os.path.isdir(root) else [root]:
            if os.path.isfile(f):
                digest.update(f.encode() + open(f, 'rb').read())
    digest.update(' '.join(lib_res).encode())
    gen, classes = os.path.join(T, 'gen-r'), os.path.join(T, 'r-classes')
    stamp = os.path.join(T, 'r-classes.stamp')
    if not (os.path.exists(stamp) and open(stamp).read() == digest.hexdigest()):
        shutil.rmtree(gen, ignore_errors=True)
        shutil.rmtree(classes, ignore_errors=True)
        os.makedirs(gen)
        res = app_res_with_public()
        cmd = ['aapt', 'package', '-f', '-m', '--non-constant-id', '--auto-add-overlay', '-M', MANIFEST,
               '-I', FRAMEWORK, '-J', gen, '-F', os.path.join(T, 'resources.ap_'),
               '--output-text-symbols', gen, '-S', res]
        for r in lib_res:
            cmd += ['-S', r]
        run(*cmd)
        library_r(libs, os.path.join(gen, 'R.txt'), gen)
        sources = glob.glob(gen + '/**/*.java', recursive=True)
        open(os.path.join(T, 'r-sources.txt'), 'w').write('\n'.join(sources))
        run(os.path.join(JAVA_HOME, 'bin', 'javac'), '-nowarn', '-encoding', 'UTF-8', '-d', classes,
            '@' + os.path.join(T, 'r-sources.txt'))
        open(stamp, 'w').write(digest.hexdigest())
    jars = [classes] + sorted(glob.glob(AAR + '/*/x/classes.jar') + glob.glob(AAR + '/*/x/libs/*.jar'))
    open(os.path.join(AAR, 'jars.properties'), 'w').write(
        'aar.jars=' + os.pathsep.join(jars) + '\naar.jars.commas=' + ','.join(jars) + '\n')
    cfg = os.path.join(T, 'test-classes/com/android/tools')
    os.makedirs(cfg, exist_ok=True)
    open(os.path.join(cfg, 'test_config.properties'), 'w').write(
        f'android_resource_apk={T}/resources.ap_\nandroid_merged_manifest={MANIFEST}\n'
        'android_custom_package=com.telrator.idspace\n')
    backend_certs()


main()
