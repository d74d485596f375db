// Android build steps that Maven has no plugin for, run by gmavenplus (see pom.xml).
//   step=classpath (initialize): unpacks each AAR and puts its classes.jar (and libs/*.jar) on the
//     class path, and adds stubs/ and the generated library R classes as source roots.
//   step=resources (generate-sources): packages src/main/res with the AARs' res through Debian's
//     aapt into target/app.ap_, writes each library's R class, checks the committed R classes
//     against the table and writes Robolectric's test_config.properties.
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Node
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def aars = project.artifacts.findAll { it.type == 'aar' }
def dirOf = { a -> new File(aarRoot, "${a.groupId}-${a.artifactId}") }
def genR = new File(target, 'generated-sources/r')

if (step == 'classpath') {
    def onClasspath = new DefaultArtifactHandler('aar')
    onClasspath.addedToClasspath = true
    onClasspath.language = 'java'
    def extra = []
    aars.each { a ->
        def dir = dirOf(a)
        if (!new File(dir, 'AndroidManifest.xml').exists()) {
            def zip = new ZipFile(a.file)
            zip.entries().findAll { !it.directory }.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(e).bytes
            }
            zip.close()
        }
        a.artifactHandler = onClasspath
        a.file = new File(dir, 'classes.jar')
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
            def lib = new DefaultArtifact(a.groupId, "${a.artifactId}-${jar.name - '.jar'}", a.version,
                    a.scope, 'jar', null, new DefaultArtifactHandler('jar'))
            lib.file = jar
            extra << lib
        }
    }
    def all = new LinkedHashSet(project.artifacts)
    all.addAll(extra)
    project.artifacts = all
    project.addCompileSourceRoot(new File(project.basedir, 'stubs').path)
    project.addCompileSourceRoot(genR.path)
    return
}

// ---- step == 'resources' ----
def framework = project.properties['framework.res']
def main = new File(project.basedir, 'src/main')
def libRes = new File(target, 'aar-res')
def table = new File(target, 'aapt-r')
[libRes, table, genR].each { it.deleteDir(); it.mkdirs() }

// The AARs that bring resources, in declaration order: dependents before what they depend on.
// Each res folder is copied and mended where aapt v1 cannot read today's resources.
def resAars = aars.findAll { it.scope != 'test' && new File(dirOf(it), 'res').isDirectory() }
def xmlIn = { InputStream f ->
    def factory = DocumentBuilderFactory.newInstance()
    factory.namespaceAware = true
    factory.newDocumentBuilder().parse(f)
}
def xmlOut = { doc, File f ->
    def t = TransformerFactory.newInstance().newTransformer()
    f.parentFile.mkdirs()
    t.transform(new DOMSource(doc), new StreamResult(f))
}
def children = { node, String tag -> (0..<node.childNodes.length).collect { node.childNodes.item(it) }
        .findAll { it.nodeType == Node.ELEMENT_NODE && (tag == null || it.tagName == tag) } }
def macros = [:]
def resDirs = resAars.collect { a ->
    def res = new File(dirOf(a), 'res')
    def out = new File(libRes, dirOf(a).name)
    res.eachDir { folder ->
        // API 30 and newer folders name attributes the API 29 framework does not have.
        def api = (folder.name =~ /-v(\d+)$/)
        if (api && (api[0][1] as int) >= 30) return
        folder.eachFile { f ->
            def copy = new File(out, "${folder.name}/${f.name}")
            copy.parentFile.mkdirs()
            if (!f.name.endsWith('.xml')) { copy.bytes = f.bytes; return }
            def text = f.getText('UTF-8')
            // aapt v1 wants an id declared (@+id) before a layout refers to it (@id).
            if (!folder.name.startsWith('values')) text = text.replace('"@id/', '"@+id/')
            if (!text.contains('<id ') && !text.contains('<macro') && !text.contains('lStar') &&
                    !text.contains('aapt:attr') && !text.contains('declare-styleable') && !text.contains('%</dimen>')) {
                copy.setText(text, 'UTF-8')
                return
            }
            def doc = xmlIn(new ByteArrayInputStream(text.getBytes('UTF-8')))
            def root = doc.documentElement
            if (folder.name.startsWith('values')) {
                children(root, null).each { e ->
                    switch (e.tagName) {
                        case 'id': // <id name=".."/> is written <item type="id" name=".."/>
                            def item = doc.createElement('item')
                            item.setAttribute('type', 'id')
                            item.setAttribute('name', e.getAttribute('name'))
                            root.replaceChild(item, e)
                            break
                        case 'macro': // inlined below, wherever @macro/name is used
                            macros[e.getAttribute('name')] = e.textContent.trim()
                            root.removeChild(e)
                            break
                        case 'dimen': // a percent is a fraction
                            if (e.textContent.trim().endsWith('%')) {
                                def item = doc.createElement('item')
                                ['name', 'type', 'format'].each { item.setAttribute(it, [name: e.getAttribute('name'), type: 'dimen', format: 'fraction'][it]) }
                                item.textContent = e.textContent
                                root.replaceChild(item, e)
                            }
                            break
                        case 'declare-styleable': // no duplicate attrs, no format on android: attrs
                            def seen = [] as Set
                            children(e, 'attr').each { attr ->
                                def name = attr.getAttribute('name')
                                if (name == 'android:lStar' || !seen.add(name)) e.removeChild(attr)
                                else if (name.startsWith('android:')) attr.removeAttribute('format')
                            }
                            break
                        case 'style':
                            children(e, 'item').findAll { it.getAttribute('name') == 'android:lStar' }.each { e.removeChild(it) }
                            break
                    }
                }
            } else {
                // android:lStar (API 31) is left out of colour state lists.
                def all = doc.getElementsByTagName('*')
                (0..<all.length).collect { all.item(it) }.each { it.removeAttribute('android:lStar') }
                // An inline <aapt:attr> becomes a resource file of its own.
                def inline = doc.getElementsByTagNameNS('http://schemas.android.com/aapt', 'attr')
                (0..<inline.length).collect { inline.item(it) }.eachWithIndex { attr, i ->
                    def name = attr.getAttribute('name')
                    def type = name == 'android:animation' ? 'animator' : 'drawable'
                    def fileName = "${f.name - '.xml'}__${i}"
                    def element = children(attr, null)[0]
                    def part = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
                    def moved = part.importNode(element, true)
                    moved.setAttributeNS('http://www.w3.org/2000/xmlns/', 'xmlns:android', 'http://schemas.android.com/apk/res/android')
                    part.appendChild(moved)
                    xmlOut(part, new File(out, "${type}/${fileName}.xml"))
                    attr.parentNode.setAttribute(name, "@${type}/${fileName}")
                    attr.parentNode.removeChild(attr)
                }
            }
            xmlOut(doc, copy)
        }
    }
    out
}
// @macro/name stands for the macro's value.
libRes.eachFileRecurse { f ->
    if (f.file && f.name.endsWith('.xml')) {
        def text = f.getText('UTF-8')
        if (text.contains('@macro/')) {
            f.setText(text.replaceAll(/@macro\/([A-Za-z0-9_]+)/) { all, name -> macros[name] }, 'UTF-8')
        }
    }
}

// aapt v1 insists that type 0x01, when used, is attr, while the committed R classes (built by aapt2)
// have attr at 0x04. So every type that public.xml leaves free is pinned here to a free type id
// above 0x01, by one of its entries, and 0x01 stays empty.
def pinned = [:]
(new File(main, 'res/values/public.xml').text =~ /type="(\w+)"[^>]*id="0x7f(\w\w)/).each { all, type, id -> pinned[type] = Integer.parseInt(id, 16) }
def firstEntry = [:]
resDirs.each { dir ->
    dir.eachDir { folder ->
        def type = folder.name.split('-')[0]
        if (type == 'values') {
            folder.eachFile { f ->
                (f.getText('UTF-8') =~ /<(bool|integer|plurals|fraction)\s+name="([^"]+)"|<item[^>]*type="(\w+)"[^>]*|<item[^>]*name="([^"]+)"[^>]*type="(\w+)"/).each { m ->
                    if (m[1]) firstEntry.putIfAbsent(m[1], m[2])
                    else if (m[4]) firstEntry.putIfAbsent(m[5], m[4])
                }
            }
        } else {
            folder.eachFile { f -> firstEntry.putIfAbsent(type, f.name.replaceAll(/(\.9)?\.\w+$/, '')) }
        }
    }
}
def free = (2..0x7f).findAll { !(it in pinned.values()) }.iterator()
def pins = new File(libRes, 'type-pins/values/public.xml')
pins.parentFile.mkdirs()
pins.text = '<resources>\n' + firstEntry.findAll { !(it.key in pinned) }.collect { type, name ->
    "  <public type=\"${type}\" name=\"${name}\" id=\"0x7f${String.format('%02x', free.next())}0000\"/>"
}.join('\n') + '\n</resources>\n'
resDirs << pins.parentFile.parentFile

def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(main, 'AndroidManifest.xml').path, '-I', framework,
           '-S', new File(main, 'res').path] +
        resDirs.collectMany { ['-S', it.path] } +
        ['-J', table.path, '-F', new File(target, 'app.ap_').path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) {
    throw new IllegalStateException("aapt failed:\n${err}")
}

// The int fields of an R class, "type name" -> id; aapt writes "final" and hex, the committed ones not.
def intFields = { File r ->
    def fields = [:]
    def type = null
    r.eachLine('UTF-8') { line ->
        def cls = line =~ /public static final class (\w+)/
        if (cls) { type = cls[0][1]; return }
        def field = line =~ /public static (?:final )?int (\w+) ?= ?(0x[0-9a-f]+|\d+);/
        if (field) fields["${type} ${field[0][1]}"] = Integer.decode(field[0][2])
    }
    fields
}

// The table aapt built, read from the R class it wrote for the app package.
def builtR = new File(table, 'com/calterex/app/R.java')
def ids = intFields(builtR)
def arrays = [:]
(builtR.getText('UTF-8') =~ /(?s)public static final int\[\] (\w+) = \{(.*?)\};/).each { all, name, values ->
    arrays[name] = values.split(',')*.trim().findAll { it }
}

// The committed R classes must agree with the table: their ids are pinned in public.xml.
['com/calterex/app/R.java', 'androidx/recyclerview/R.java'].each { path ->
    def mismatches = intFields(new File(main, "java/${path}")).findAll { name, id -> ids[name] != id }.keySet()
    if (mismatches) throw new IllegalStateException("${path} does not match the resource table: ${mismatches}")
}

// Each library's R class holds the symbols of its R.txt, with the ids of the table.
def missing = []
aars.each { a ->
    def rTxt = new File(dirOf(a), 'R.txt')
    def pkg = (new File(dirOf(a), 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    if (!rTxt.exists() || rTxt.length() == 0 || pkg == 'androidx.recyclerview') return
    def classes = new TreeMap<String, List<String>>()
    rTxt.eachLine { line ->
        def (kind, rType, name) = line.split(' ')
        def value
        if (kind == 'int[]') {
            value = arrays[name] == null ? null : "{ ${arrays[name].join(', ')} }"
        } else if (rType == 'styleable') {
            // android:lStar (API 31) was left out; its index points at the library's own lStar.
            value = ids["styleable ${name}"] ?: ids["styleable ${name.replace('_android_lStar', '_lStar')}"]
        } else {
            value = ids["${rType} ${name}"]
            if (value != null) value = String.format('0x%08x', value)
        }
        if (value == null) { missing << "${pkg}:${rType}/${name}"; return }
        classes.computeIfAbsent(rType) { [] } << "    public static ${kind} ${name} = ${value};"
    }
    def out = new File(genR, "${pkg.replace('.', '/')}/R.java")
    out.parentFile.mkdirs()
    out.text = "package ${pkg};\n\npublic final class R {\n" + classes.collect { rType, fields ->
        "  public static final class ${rType} {\n${fields.join('\n')}\n  }\n"
    }.join('') + "}\n"
}
if (missing) log.info("Symbols of library R.txt files that are not in the table (API 30+ folders, older library versions): ${missing.size()}")
missing.each { log.debug("  ${it}") }

// Robolectric finds the manifest and the packaged resources through this file.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(main, 'AndroidManifest.xml').path}
android_resource_apk=${new File(target, 'app.ap_').path}
android_custom_package=com.calterex.app
"""
