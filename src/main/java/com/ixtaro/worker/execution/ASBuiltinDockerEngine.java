/*
 * Drives one Docker-hosted workspace container through a single worker execution: it reads the
 * workspace's settings from the task metadata, makes sure the matching container exists with the
 * expected labels, and recreates it from compose data when it does not. It also writes NGINX
 * reverse-proxy files for the workspace and reloads NGINX when a file is new. `runChild` runs the
 * whole lifecycle and then blocks on `docker logs -f`, so the execution lasts as long as the
 * container keeps running. When log tailing ends, it reports done or failed back to the process
 * with a bounded number of retries. The `container` field is shared state: `listContainers`
 * refreshes it and the other methods read it.
 */
package com.ixtaro.worker.execution;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASStreamGobbler;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASProcess;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.gui.common.ASOutputParser;
import com.ixtaro.worker.ASWorker;
import com.ixtaro.worker.execution.common.ASExecution;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Runs in-process (`usesSubprocess` is false) and with one try. `init` must run before `runChild`,
 * because `runChild` and `kill` use the name, id and version fields that `init` fills in.
 */
public class ASBuiltinDockerEngine extends ASExecution {

    /**
     * Declares the rate-limit zones that the per-workspace server block refers to by name
     * (`ixtaro_api`, `ixtaro_graphql`, `ixtaro_conn`), so this file must exist for those blocks to
     * load. It is written once and shared by all workspaces.
     */
    private static final String NGINX_LIMITS_CONF_TEMPLATE = "# Shared ixtaro rate limit zones (loaded from http context via conf.d)\n" +
            "limit_req_zone $binary_remote_addr zone=ixtaro_api:10m rate=60r/s;\n" +
            "limit_req_zone $binary_remote_addr zone=ixtaro_graphql:10m rate=40r/s;\n" +
            "limit_conn_zone $binary_remote_addr zone=ixtaro_conn:10m;\n";

    /**
     * Per-workspace server block with three placeholders, `${WORKSPACE_CODE}`, `${BACKEND_PORT}`
     * and `${GRAPHQL_PORT}`, which `setupNginx` fills by plain text replacement. `/api` goes to
     * the backend port; `/graphql` and the `proxy`, `u` and `d` paths go to the GraphQL port. Any
     * other path is redirected.
     */
    private static final String NGINX_CONF_TEMPLATE = "server {\n" +
            "    listen 443 ssl;\n\n" +
            "    ssl_certificate /etc/ssl/ixtaro_com/server.pem;\n" +
            "    ssl_certificate_key /etc/ssl/ixtaro_com/server.key;\n" +
            "    ssl_trusted_certificate /etc/ssl/ixtaro_com/ca-bundle.crt;\n\n\n" +
            "    server_name ${WORKSPACE_CODE}.workspaces.example;\n\n" +
            "    limit_conn ixtaro_conn 100;\n" +
            "    limit_req_status 429;\n\n" +
            "    location /api {\n" +
            "        limit_req zone=ixtaro_api burst=60 nodelay;\n" +
            "        proxy_pass http://localhost:${BACKEND_PORT};\n" +
            "        proxy_http_version 1.1;\n" +
            "        proxy_set_header Upgrade $http_upgrade;\n" +
            "        proxy_set_header Connection 'upgrade';\n" +
            "        proxy_set_header Host $host;\n" +
            "        proxy_cache_bypass $http_upgrade;\n" +
            "        proxy_set_header X-Real-IP $remote_addr;\n" +
            "        proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\n" +
            "        proxy_set_header X-Forwarded-Proto $scheme;\n" +
            "        proxy_set_header X-Forwarded-Host $host;\n" +
            "        proxy_set_header X-Forwarded-Port $server_port;\n" +
            "        proxy_read_timeout 300s;\n" +
            "        proxy_connect_timeout 300s;\n" +
            "        proxy_send_timeout 300s;\n" +
            "        proxy_buffer_size 128k;\n" +
            "        proxy_buffers 4 256k;\n" +
            "        proxy_busy_buffers_size 256k;\n" +
            "        client_max_body_size 100M;\n" +
            "    }\n\n" +
            "    location /graphql {\n" +
            "        limit_req zone=ixtaro_graphql burst=40 nodelay;\n" +
            "        proxy_pass http://localhost:${GRAPHQL_PORT};\n" +
            "        proxy_http_version 1.1;\n" +
            "        proxy_set_header Upgrade $http_upgrade;\n" +
            "        proxy_set_header Connection 'upgrade';\n" +
            "        proxy_set_header Host $host;\n" +
            "        proxy_cache_bypass $http_upgrade;\n" +
            "        proxy_set_header X-Real-IP $remote_addr;\n" +
            "        proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\n" +
            "        proxy_read_timeout 300s;\n" +
            "        proxy_connect_timeout 300s;\n" +
            "        proxy_send_timeout 300s;\n" +
            "        proxy_buffer_size 128k;\n" +
            "        proxy_buffers 4 256k;\n" +
            "        proxy_busy_buffers_size 256k;\n" +
            "        client_max_body_size 100M;\n" +
            "    }\n\n" +
            "    location ~ ^/(proxy|u|d)(/|$) {\n" +
            "        limit_req zone=ixtaro_graphql burst=40 nodelay;\n" +
            "        proxy_pass http://localhost:${GRAPHQL_PORT};\n" +
            "        client_max_body_size 100M;\n" +
            "        proxy_http_version 1.1;\n" +
            "        proxy_set_header Host $host;\n" +
            "        proxy_set_header Upgrade $http_upgrade;\n" +
            "        proxy_set_header Connection 'upgrade';\n" +
            "        proxy_cache_bypass $http_upgrade;\n" +
            "        proxy_set_header X-Real-IP $remote_addr;\n" +
            "        proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\n" +
            "        proxy_set_header X-Forwarded-Proto $scheme;\n" +
            "        proxy_request_buffering off;\n" +
            "    }\n\n" +
            "    location / {\n" +
            "        return 301 https://www.workspaces.example;\n" +
            "    }\n\n" +
            "}";

    /**
     * Also serves as the Docker container name, the compose project name and the ident folder
     * name; `init` sets it from the task key.
     */
    public String workspace_container_name;
    public String workspace_id;
    /**
     * Always the same value as `workspace_container_name`, because `init` copies it from the task
     * key.
     */
    public String workspace_code;
    public String version;
    public String tag;

    /**
     * Task whose `internal` metadata carries `workspace_id`, `version`, `tag`, `compose_data` and
     * `backend_port`.
     */
    public ASTask task;
    /**
     * Snapshot of the `docker ps` row for this workspace, or null when none matched the last
     * `listContainers` call. Its state is not live, so callers re-list before they trust
     * `isRunning`.
     */
    private Container container;

    public ASBuiltinDockerEngine(ASClient client, ASProcess process) throws Exception {
        super(client, process);
    }

    @Override
    public boolean usesSubprocess() {
        return false;
    };

    @Override
    public String info(String s) {
        // Prefixes each line with the execution number zero-padded to six digits, the process id
        // and the container name. For example, exec_num 42 and process 7 give "[000042,7;name] ".
        return super.info("[" + String.format("%06d", this.exec_num) + "," + this.process.id + ";" + this.workspace_container_name + "] " + s);
    };

    @Override
    public String warning(String s) {
        // Goes through the base `info` method and adds a WARNING marker after the same prefix that
        // `info` uses.
        return super.info("[" + String.format("%06d", this.exec_num) + "," + this.process.id + ";" + this.workspace_container_name + "] WARNING: " + s);
    };

    public String warning(Exception e) {
        return super.info("[" + String.format("%06d", this.exec_num) + "," + this.process.id + ";" + this.workspace_container_name + "]  WARNING: " + ASUtil.strStackTrace(e));
    };

    @Override
    public void init() throws Exception {
        // When `process.tasks` is empty, the name stays null. When it has several entries, the
        // fields end up holding the last key the iterator returns.
        this.workspace_container_name = null;
        Iterator<String> keysI = this.process.tasks.keySet().iterator();
        while (keysI.hasNext()) {
            this.workspace_container_name = keysI.next();
            this.task = process.tasks.get(this.workspace_container_name);
            JSONObject internal_metadata = ASUtil.jsonGetJSON(this.task.metadata, "internal");
            this.workspace_code = this.workspace_container_name;
            this.workspace_id = ASUtil.jsonGetString(internal_metadata, "workspace_id");
            this.version = ASUtil.jsonGetString(internal_metadata, "version");
            // Falls back to "latest" when the metadata has no tag.
            this.tag = ASUtil.jsonGetString(internal_metadata, "tag", "latest");
        }
        // Clears any earlier snapshot so that `runChild` starts by listing containers afresh.
        this.container = null;
        info("++++ Initiatied new Docker process " + toString() + "(workspace: " + workspace_code + ", container/id: " + workspace_id + ") ++++");
        initialLog();
    }

    @Override
    public int getTries() {
        return 1;
    }

    private String appendLog(String s, boolean report) {
        return this.appendLog(s, report, true);
    }

    /**
     * Writes to the process log, which may also report it onward when `report` is true, and echoes
     * the result to the common log. It returns the input string so calls can be nested inside
     * `warning` or `info`.
     */
    private String appendLog(String s, boolean report, boolean with_date) {
        ASCommon.info(process.appendLog(s, report));
        return s;
    }

    /**
     * Runs `docker` with `args` and returns stdout when the exit code is 0. `retries` counts extra
     * attempts, with 5 s between them. With retries 0 a failure throws at once; with retries 1
     * there are two attempts, 5 s apart, and the exception comes only after the second fails.
     */
    private String dockerExec(String[] args, int retries) throws IxtaroException {
        Object[] res = null;
        int exitcode = 0;
        int retry = 0;
        while (true) {
            res = ASUtil.executeCatchOutput("docker", args);
            exitcode = (int) res[0];
            if (exitcode == 0) {
                return (String) res[1];
            }
            String output = (String) res[1];
            if (retry >= retries) {
                throw new IxtaroException("Failed to execute docker command: " + ASUtil.strArray(args) + ", exit code: " + exitcode + "(output: " + output + ")");
            }
            warning("Failed to execute docker command: " + ASUtil.strArray(args) + ", exit code: " + exitcode + "(output: " + output + "), retrying in 5s...");
            try {
                // An interrupt only cuts the wait short; the retry still happens.
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
            }
            retry += 1;
        }
    }

    private Container listContainers() throws IxtaroException {
        ASCommon.info("Listing containers...");
        // `docker ps --format json` prints one JSON object per line. The name filter matches names
        // that begin with the workspace name, so sibling containers such as "<name>-graphql" are
        // listed too.
        String[] args = new String[] { "ps", "-a", "--format", "json", "--filter", "name=" + this.workspace_container_name + "*" };
        String output = dockerExec(args, 0);
        ASCommon.debug("Output from docker ps: " + output);
        // Reset before the scan, so when no row matches exactly the method returns null and leaves
        // the field null.
        this.container = null;
        for (String line : output.split("\n")) {
            try {
                if (line.length() == 0) {
                    continue;
                }
                JSONObject container_data = (JSONObject) new JSONParser().parse(line);
                String name = ASUtil.jsonGetString(container_data, "Names");
                // Picks the row whose name equals the workspace name, ignoring case, and stops at
                // the first such match. A prefix match alone is not enough.
                if (name.equalsIgnoreCase(workspace_container_name)) {
                    this.container = new Container(this, container_data);
                    return this.container;
                }
            } catch (ParseException e) {
                warning(e);
                warning("Failed to parse docker container info: " + line);
            }
        }
        // Lines that fail to parse are logged and skipped, so a single bad line does not stop the
        // scan.
        return this.container;
    }

    private String strContainer() {
        if (this.container != null)
            return this.container.toString();
        return "N/A";
    }

    /**
     * Precondition: `container` is non-null. A missing label reads as null and counts as a
     * mismatch. Values are compared ignoring case, and a mismatch is logged with report set.
     */
    public boolean containerMatchesLabel(String key, String value) {
        String current_value = this.container.getLabel(key, null);
        if (current_value != null && current_value.equalsIgnoreCase(value)) {
            return true;
        } else {
            appendLog("Container " + this.container + "; label " + key + " value '" + current_value + "' DOES NOT match '" + value + "'!", true);
            return false;
        }
    }

    /**
     * True when the image reference ends in ":" plus the tag. For example, "repo/app:latest"
     * matches the tag "latest".
     */
    public boolean containerMatchesTag(String tag) {
        String current_value = this.container.getContainerImage();
        if (current_value.endsWith(":" + tag)) {
            return true;
        } else {
            appendLog("Container " + this.container + " image '" + this.container.getContainerImage() + "' DOES NOT match: " + tag, true);
            return false;
        }
    }

    /**
     * Writes each file only when it is absent, so an existing workspace file keeps its old ports
     * even if the ports have changed. NGINX is reloaded through systemctl only when at least one
     * file was written in this call.
     */
    protected void setupNginx(String workspace_code, int backend_port, int graphql_port) {
        File f_nginx_limits_conf = new File("/etc/nginx/conf.d/", "00-ixtaro-limits.conf");
        File f_nginx_conf = new File("/etc/nginx/conf.d/", workspace_code + ".conf");
        boolean reload = false;
        if (!f_nginx_limits_conf.exists()) {
            ASUtil.readWriteFile(f_nginx_limits_conf.getAbsolutePath(), NGINX_LIMITS_CONF_TEMPLATE);
            appendLog("Created shared NGINX rate limit zones in " + f_nginx_limits_conf.getAbsolutePath(), false);
            reload = true;
        } else {
            appendLog("Nginx shared NGINX rate limit zones conf exists.", false);
        }
        if (!f_nginx_conf.exists()) {
            // Each placeholder is replaced everywhere it occurs. For example, code "ws1" with
            // backend port 8000 gives the server name "ws1..." and proxies to 8000 and 8001.
            String nginx_conf = NGINX_CONF_TEMPLATE.replace("${WORKSPACE_CODE}", workspace_code).replace("${BACKEND_PORT}", backend_port + "").replace("${GRAPHQL_PORT}", graphql_port + "");
            ASUtil.readWriteFile(f_nginx_conf.getAbsolutePath(), nginx_conf);
            appendLog("Created NGINX configuration for workspace: " + workspace_code + " in " + f_nginx_conf.getAbsolutePath(), false);
            reload = true;

        } else {
            appendLog("Nginx configuration exists.", false);
        }
        if (reload) {
            ASUtil.executeCatchOutput("systemctl", new String[] { "reload", "nginx" });
            appendLog("Reloaded nginx configuration", false);
        }

    }

    /**
     * Sequence: detect the container, decide whether to recreate it, set up NGINX, recreate
     * through docker-compose if needed, start it if it is stopped, then tail its logs until the
     * tail process exits. The `finally` block always reports the outcome.
     */
    @Override
    public void runChild() {
        String abort_message = null;
        ASUtil.now().getTime();
        try {
            appendLog("Checking if the docker containers for workspace '" + workspace_container_name + "' exists...", false);
            listContainers();
            appendLog("Detected containers from start: " + strContainer(), false);
            // Checks run in order, and the first failing check decides: no container, then a
            // `workspace_id` label mismatch, then a `version` label mismatch. The image tag is not
            // checked here.
            boolean recreate = false;
            if (this.container == null) {
                appendLog("Backend container does not exist, will recreate", false);
                recreate = true;
            } else if (!containerMatchesLabel("workspace_id", workspace_id)) {
                appendLog("All containers does not match workspace id: " + workspace_id, false);
                recreate = true;
            } else if (!containerMatchesLabel("version", version)) {
                appendLog("All containers does not match version: " + version, false);
                recreate = true;
            }

            JSONObject internal_metadata = ASUtil.jsonGetJSON(this.task.metadata, "internal");
            JSONObject docker_compose_data = ASUtil.jsonGetJSON(internal_metadata, "compose_data");
            // The GraphQL port is always the backend port plus one. For example, `backend_port`
            // 8000 puts GraphQL on 8001.
            int backend_port = ASUtil.jsonGetInt(internal_metadata, "backend_port");

            // Create NGINX configuration
            setupNginx(this.workspace_code, backend_port, backend_port + 1);

            if (recreate) {
                if (this.container != null) {
                    appendLog("Re-creating docker containers for " + workspace_container_name + ", removing: 1", false);
                    this.container.removeContainer();
                    // Polls up to 10 times, one second apart, until the container no longer lists.
                    // After the tenth poll it goes on to creation even if the container is still
                    // present.
                    int n = 0;
                    for (; n < 10; n++) {
                        Thread.sleep(1000);
                        listContainers();
                        if (this.container != null) {
                            appendLog("Waited another 1s for all containers to be removed", false);
                            continue;
                        }
                        break;
                    }
                    appendLog("All containers are now removed, creating " + workspace_container_name, false);
                } else {
                    appendLog("Creating docker containers for " + workspace_container_name, false);
                }
                // `compose_data` arrives as JSON. Jackson reads it as a tree and writes it back
                // out as YAML to `docker-compose.yml`.
                ObjectMapper jsonMapper = new ObjectMapper();
                JsonNode jsonNode = jsonMapper.readTree(docker_compose_data.toString());
                ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
                // The workspace folder sits inside the hosting storage directory for this id and
                // code. Creation is checked afterwards, and failure throws, which leads to the
                // failed path.
                File f_docker_compose_folder = new File(ASCommon.getHostingStorageDir(workspace_id, workspace_code), "workspace");
                if (!f_docker_compose_folder.exists()) {
                    ASCommon.warning("Attemting to create workspace folder: " + f_docker_compose_folder.getAbsolutePath());
                    f_docker_compose_folder.mkdirs();
                    if (!f_docker_compose_folder.exists()) {
                        throw new IxtaroException("Unable to create workspace storage folder @ '" + f_docker_compose_folder.getAbsolutePath() + "', check permissions! ");
                    }
                }
                File f_docker_compose = new File(f_docker_compose_folder, "docker-compose.yml");
                yamlMapper.writeValue(f_docker_compose, jsonNode);
                appendLog("Successfully wrote: " + f_docker_compose.getAbsolutePath() + ", creating...", false);
                // Uses the container name as the compose project name and runs in the compose
                // folder. `up --no-start` only creates containers; starting them is done below.
                Object[] res = ASUtil.executeCatchOutput("docker-compose", new String[] { "--project-name", this.workspace_container_name, "up", "--no-start" }, f_docker_compose_folder.getAbsolutePath());
                int exitcode = (int) res[0];
                if (exitcode != 0) {
                    throw new IxtaroException("Failed to create docker containers, exit code: " + exitcode + ", output: " + res[1]);
                }
                String output = (String) res[1];
                appendLog("(DEBUG) Output from docker compose up: " + output, false);
                appendLog("(DEBUG) Settling down for a couple of seconds...", false);
                // Waits 2 s before re-listing so that the new container shows up in `docker ps`.
                Thread.sleep(2000);
                listContainers();
                appendLog("Detected containers after creation: " + strContainer(), false);
                // Create ident folder
                File f_meta = new File(f_docker_compose_folder.getParentFile(), workspace_container_name);
                // The ident folder sits next to the workspace folder under the container name. It
                // is created only when absent.
                if (!f_meta.exists()) {
                    f_meta.mkdirs();
                    appendLog("Created ident folder on first launch", false);
                }
            }

            // `container` here comes either from the first listing or from the listing after
            // creation.
            if (!this.container.isRunning()) {
                this.container.startContainer();
                appendLog("Started container: " + this.container, false);
            }

            // Re-lists so that the snapshot shows the state after the start.
            listContainers();
            appendLog("Connecting to container " + this.container + ", capturing output...", false);

            // Start tailing docker logs:
            String[] cmd = new String[] { "docker", "logs", "-f", this.workspace_container_name };
            // `docker logs -f` blocks until the container stops, so the `waitFor` below holds this
            // execution open for the life of the container.
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.environment().putAll(System.getenv());
            appendLog("Running: " + cmd[0] + " " + cmd[1] + " " + cmd[2] + " " + cmd[3] + " in a separate thread...", true);
            Process proc = pb.start();

            // Each stdout and stderr line is logged without report set, passed to `parseOutput`,
            // and stamps `date_output_received` with the time of the latest output.
            ASStreamGobbler outputGobbler = new ASStreamGobbler(proc.getInputStream(), "STDOUT", true, new ASOutputParser() {

                @Override
                public void parse(boolean is_stderr, String line) {
                    appendLog(line, false, false);
                    parseOutput(false, line);
                    date_output_received = ASUtil.now();
                }
            }, true);
            ASStreamGobbler errorGobbler = new ASStreamGobbler(proc.getErrorStream(), "STDERR", true, new ASOutputParser() {

                @Override
                public void parse(boolean is_stderr, String line) {
                    appendLog(line, false, false);
                    parseOutput(true, line);
                    date_output_received = ASUtil.now();
                }
            }, false);
            errorGobbler.start();
            outputGobbler.start();

            // Marks the process running only once both streams are being read. `kill` with waiting
            // polls `is_running`.
            process.running(new JSONObject(), null);
            is_running = true;

            Integer exitcode = proc.waitFor();

            info("Exitcode from running docker: " + exitcode);
            errorGobbler.close();
            outputGobbler.close();

            // A non-zero exit from the log tail is treated as a failure and takes the
            // failed-report path.
            if (exitcode != 0) {
                abort_message = "Docker run failed with exit code: " + exitcode;
            }
        } catch (Exception e) {
            // Any exception, including one from docker-compose or a missing container, sends
            // control to the failed-report path with exit code 999997.
            abort_message = "ERROR: Docker run crashed due to an internal error! Details: " + e.toString();
            process.appendLog(e, true);
            this.exitcode = 999997;
        } finally {
            is_running = false;
            // Runtime is measured from `millis_start` and passed to the done or failed report.
            long time = System.currentTimeMillis() - millis_start;
            int tries = 0;
            if (abort_message == null) {
                // Tries at most three reports. After the first and second failed attempts it waits
                // 5 s; after the third it gives up. It stops early if the client is inactive or
                // the execution was aborted.
                while (true) {
                    if (!process.done(this.workspace_container_name + " disconnected from container successfully, re-queing", time, true)) {
                        tries += 1;
                        if (tries == 3) {
                            warning(appendLog("Giving up on reporting process done...", false));
                            break;
                        }
                        info(appendLog("Could not connect to ixtaro backend and report process done! Retrying in 5s...", false));
                        // Marks a done-report attempt that could not be delivered. A later success
                        // overwrites this with 0.
                        this.exitcode = -999997;
                        if (!client.isActive() || aborted) {
                            break;
                        }
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        this.exitcode = 0;
                        break;
                    }
                }
            } else {
                // Stops the container if it is running before reporting failure, without waiting
                // for `is_running` to clear.
                kill(false, false);
                while (true) {
                    if (!process.failed(ASProcess.OUTPUT_PREFIX_PUBLIC_LOG + "[ERROR] " + abort_message, time, null)) {
                        tries += 1;
                        if (tries == 3) {
                            warning(appendLog("Giving up on reporting process failure...", false));
                            break;
                        }
                        // On each failed failure-report attempt except the third, an abort is
                        // scheduled on the worker to run later.
                        ASWorker.runLater(new Runnable() {

                            @Override
                            public void run() {
                                abort(false, "Could not report process FAILED status!");
                            }
                        });
                        info(appendLog("Could not connect to ixtaro backend and report process failure! Retrying in 5s...", false));
                        // Marks a failure-report attempt that could not be delivered.
                        this.exitcode = -999995;
                        if (!client.isActive() || aborted) {
                            break;
                        }
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // The status is set locally only after the backend accepted the failure
                        // report.
                        process.status = "failed";
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void prepareRetry() {
    }

    @Override
    protected JSONObject getProcessPayload() {
        return null;
    }

    @Override
    protected void kill(boolean on_abort, boolean do_wait_stop_running) {
        try {
            // Re-lists first so that the running check uses fresh state. A listing error is caught
            // below and logged.
            listContainers();
            if (on_abort) {
                appendLog("Aborted, stopping docker containers", true);
            } else {
                appendLog("Failsafe stopping docker containers", true);
            }
            if (this.container != null) {
                if (this.container.isRunning()) {
                    this.container.stopContainer();
                }
            }
            // When asked to wait, it polls `is_running` once a second for up to 10 s. It logs a
            // warning if the flag is still set after that.
            if (do_wait_stop_running) {
                for (int wait = 0; wait < 10; wait++) {
                    if (!is_running) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        warning(e);
                    }
                    info("Waited " + (wait + 1) + "s for docker container to stop...");

                }
                if (is_running) {
                    warning("Gave up waiting for docker container to stop!");
                }
            }
        } catch (IxtaroException e) {
            warning(e);
            warning("Failed to stop docker containers on kill! " + e.toString());
        }
    }

    @Override
    public String genProcessInfo(String what) {
        try {
            // Concatenates the matched container's text form, or "null" when none matched.
            return "Running cointainers: " + listContainers();
        } catch (IxtaroException e) {
            ASCommon.warning(e);
            return e.toString();
        }
    }

    @Override
    public void parseOutput(boolean is_error, String line) {
    }

    @Override
    public JSONObject getAdditionalFailureData() {
        return null;
    }

    @Override
    public void cleanup(int exitcode) {
    }

    @Override
    public void onLogResponse(JSONObject response) {
    }

    @Override
    public boolean abortOnShutdown() {
        return false;
    }

    @Override
    public String toString() {
        return super.toString() + "| Docker process: " + process.toString() + "), created: " + created + ", expired: " + expired;
    }

    @Override
    public String toStringHR() {
        return super.toString() + "| Docker process: " + process.code + "(" + process.id + "), container name: " + workspace_container_name + ", created: " + created + ", expired: " + expired;
    }

    /**
     * Wraps one JSON row from `docker ps`. The name, state, image and labels are read from the
     * keys "Names", "State", "Image" and "Labels" at the time of listing.
     */
    private class Container {

        private ASBuiltinDockerEngine dr;
        public JSONObject data;

        public Container(ASBuiltinDockerEngine dr, JSONObject data) {
            this.dr = dr;
            this.data = data;
        }

        public String getContainerName() {
            return ASUtil.jsonGetString(this.data, "Names");
        }

        public String getContainerState() {
            return ASUtil.jsonGetString(this.data, "State");
        }

        public String getContainerImage() {
            return ASUtil.jsonGetString(this.data, "Image");
        }

        /**
         * "Labels" is one comma-separated string of key=value pairs. A pair that does not split
         * into exactly two parts on "=" is skipped, including any value that itself contains "="
         * or ",".
         */
        public HashMap<String, String> getContainerLabels() {
            HashMap<String, String> result = new HashMap<String, String>();
            if (this.data.containsKey("Labels")) {
                String[] labels = ASUtil.jsonGetString(this.data, "Labels").split(",");
                for (String label : labels) {
                    String[] parts = label.split("=");
                    if (parts.length == 2) {
                        result.put(parts[0], parts[1]);
                    }
                }
            }
            return result;
        }

        /**
         * Compares the listed state with "running", ignoring case.
         */
        public boolean isRunning() {
            return getContainerState().equalsIgnoreCase("running");
        }

        /**
         * The key lookup ignores case. Returns the default when the key is absent.
         */
        public String getLabel(String key, String default_value) {
            for (String k : getContainerLabels().keySet()) {
                if (k.equalsIgnoreCase(key)) {
                    return getContainerLabels().get(k);
                }
            }
            return default_value;
        }

        public void info(String s) {
            ASBuiltinDockerEngine.this.appendLog("[" + this + "] " + s, false);
        }

        public void stopContainer() throws IxtaroException {
            this.dr.dockerExec(new String[] { "stop", getContainerName() }, 0);
            this.info("Stopped " + getContainerName());
        }

        /**
         * Forces removal with `rm -f`, with no retry. Unless the name equals one fixed value, it
         * also removes the "<name>-graphql" sibling.
         */
        public void removeContainer() throws IxtaroException {
            this.dr.dockerExec(new String[] { "rm", "-f", getContainerName() }, 0);
            this.info("Removed " + getContainerName());
            if (!getContainerName().equalsIgnoreCase("filmgate")) {
                String gql_name = getContainerName() + "-graphql";
                this.dr.dockerExec(new String[] { "rm", "-f", gql_name }, 0);
                this.info("Also removed " + gql_name);
            }
        }

        /**
         * Allows one retry, 5 s after the first failure. It then waits 1 s before returning.
         */
        public void startContainer() throws IxtaroException {
            this.dr.dockerExec(new String[] { "start", getContainerName() }, 1);
            this.info("Started " + getContainerName());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public String toString() {
            // The state shown is from the last listing, not the live state.
            return super.toString() + "| Docker process(" + process.id + "): " + getContainerName() + " (" + getContainerState() + ")";
        }

    }

}
