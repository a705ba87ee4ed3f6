/*
 * Holds network speed, CPU, memory, GPU and disk figures for a host, with -1 marking a value not
 * yet set. The JSON constructor reads back only the "in" and "out" speed groups. serialize writes
 * those groups plus disk and host figures under short keys, leaves out CPU, memory and GPU figures
 * for standard-role installs, and leaves out GPU figures unless total VRAM is positive. hash joins
 * the main values into one string, with memory sizes passed through ASUtil.strFileSize and memory
 * usage cut to a whole number. prev_hash is a single static slot shared by every instance.
 */
package com.ixtaro.common;

import com.ixtaro.worker.host.ASHost;

import org.json.simple.JSONObject;

public class ASMetrics {
	public double speed_in;
	public double speed_in_avg;
	public double speed_in_top;
	public double speed_out;
	public double speed_out_avg;
	public double speed_out_top;
	
	public int cores;
	/**
	 * Starts at -1 from its declaration; the no-argument constructor does not touch it.
	 */
	public int gpus=-1;
	public long mem_phys_tot;
	public long mem_phys_free;
	public long mem_virt_tot;
	public long mem_virt_free;
	public long vram_tot;
	public long vram_free;
	public double load;
	public double mem_usage;
	public double gpu_load;
	public double vram_usage;
	
	// Disk
	public long total;
	public long free;
	public long usable;
	
	// Static
	public static String prev_hash=null;
	
	/**
	 * Every figure starts at -1 so an unset value can be told from a measured zero.
	 */
	public ASMetrics(){
		this.cores = -1;
		this.speed_in = this.speed_in_avg = this.speed_in_top = -1;
		this.speed_out = this.speed_out_avg = this.speed_out_top = -1;
		this.mem_phys_tot = this.mem_phys_free = -1;
		this.mem_virt_tot = this.mem_virt_free = -1;
		this.vram_tot = this.vram_free = -1;
		this.load = this.mem_usage = this.vram_usage = this.gpu_load = -1;
		this.total =  this.free = this.usable = -1;
	}
	
	public ASMetrics(JSONObject d){
		this();
		// A missing group or key keeps its -1 from this().
		if ( d.containsKey("in") ){
			JSONObject in = ASUtil.jsonGetJSON(d, "in");
			if ( in.containsKey("s")){
				this.speed_in = ASUtil.jsonGetDouble(in, "s");
			}
			if ( in.containsKey("s_a")){
				this.speed_in_avg = ASUtil.jsonGetDouble(in, "s_a");
			}
			if ( in.containsKey("s_t")){
				this.speed_in_top = ASUtil.jsonGetDouble(in, "s_t");
			}
		}
		if ( d.containsKey("out") ){
			JSONObject out = ASUtil.jsonGetJSON(d, "out");
			if ( out.containsKey("s")){
				this.speed_out = ASUtil.jsonGetDouble(out, "s");
			}
			if ( out.containsKey("s_a")){
				this.speed_out_avg = ASUtil.jsonGetDouble(out, "s_a");
			}
			if ( out.containsKey("s_t")){
				this.speed_out_top = ASUtil.jsonGetDouble(out, "s_t");
			}
		}
		
	}
	public JSONObject serialize(boolean supply_hardware_metrics){
		
		JSONObject result = new JSONObject();
		JSONObject in = new JSONObject();
		in.put("s", this.speed_in);
		in.put("s_a", this.speed_in_avg);
		in.put("s_t", this.speed_in_top);
		result.put("in", in);
		JSONObject out = new JSONObject();
		out.put("s", this.speed_out);
		out.put("s_a", this.speed_out_avg);
		out.put("s_t", this.speed_out_top);
		result.put("out", out);
		// For a standard-role install only speeds, disk figures and the optional hardware block
		// are sent.
		if ( ! ASCommon.standardRole() ){
			// Not for standard install
			result.put("c", this.cores);
			result.put("l", this.load);
			result.put("m", this.mem_usage);
			result.put("mpt", this.mem_phys_tot);
			result.put("mpf", this.mem_phys_free);
			result.put("mvt", this.mem_virt_tot);
			result.put("mvf", this.mem_virt_free);
			// GPU keys are sent only when total VRAM is above zero, so the -1 default leaves them
			// out.
			if ( 0L < this.vram_tot){
				result.put("vrt", this.vram_tot);
				result.put("vrf", this.vram_free);
				result.put("vr", this.vram_usage);
				result.put("gl", this.gpu_load);
				result.put("gc", this.gpus);
			}
		}
		result.put("d_t", this.total);
		result.put("d_f", this.free);
		result.put("d_u", this.usable);
		
		if ( supply_hardware_metrics){
			// Hardware figures are fetched from ASHost only when the caller asks for them.
			result.put("hardware", ASHost.getHardwareMetrics());
		}
		return result;
	}
	public String hash(){
		String result="";
		result += this.speed_in + "" + this.speed_in_avg + "" + this.speed_in_top;
		result += this.speed_out + "" + this.speed_out_avg + "" + this.speed_out_top;
		result += this.cores;
		result += ASUtil.strFileSize( this.mem_phys_tot) + ASUtil.strFileSize( this.mem_phys_free) + ASUtil.strFileSize( this.mem_virt_tot) + ASUtil.strFileSize( this.mem_virt_free);
		// The cast truncates, so a usage of 0.457 adds 45 and small changes below one hundredth do
		// not change the string.
		result += this.load + "" + ((int) (this.mem_usage * 100));
		return result;
	}
	
	public String toString(){
		String gpu_fragment="";
		// The GPU part is shown only when total VRAM is above zero, the same rule serialize uses.
		if( 0L < this.vram_tot ){
			gpu_fragment="gpus: " + this.gpus + ", gpu: " + this.gpu_load + ", vram_tot: " + this.vram_tot + "GB, " + "vram_free: " + this.vram_free + ", vram_usage: " + this.vram_usage;
		}
		return "speed_in: "+this.speed_in+ ", speed_in_avg: "+this.speed_in_avg + ", speed_in_top: "+this.speed_in_top +
				", speed_out: "+this.speed_out+ ", speed_out_avg: "+this.speed_out_avg + ", speed_out_top: "+this.speed_out_top +
				", " +
				"cores: "+this.cores + 
				", mem_phys_tot: "+ ASUtil.strFileSize( this.mem_phys_tot) + ", mem_phys_free: "+ ASUtil.strFileSize( this.mem_phys_free) + ", mem_virt_tot: "+ ASUtil.strFileSize( this.mem_virt_tot) + ", mem_virt_free: "+ ASUtil.strFileSize( this.mem_virt_free) + ", load: "+this.load + ", mem_usage: "+this.mem_usage +"% "+
				gpu_fragment;
	}

}
